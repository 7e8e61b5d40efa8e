// Plain stand-in for the obfuscated image loader's display options cn.a.a.a.b.a.b, for the
// project's callers, which only hold a default set.
package cn.a.a.a.b.a;

public class b {
}
