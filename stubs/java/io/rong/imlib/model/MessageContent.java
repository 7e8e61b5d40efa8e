// Plain stand-in for the RongCloud IM library's MessageContent (the body of a chat message, which
// the project's message types extend), for the project's callers.
package io.rong.imlib.model;

public abstract class MessageContent {
}
