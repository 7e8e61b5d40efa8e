// Plain stand-in for the RongCloud IM kit's IEmoticonTab (a tab of the emoticon panel), for the
// project's callers.
package io.rong.imkit.emoticon;

public interface IEmoticonTab {
}
