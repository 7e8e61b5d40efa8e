// Plain stand-in for the cn.lib.core library's Instance, for the project's callers, which only hold
// one made by InstanceFactory.
package cn.lib.core.base.api.model;

public class Instance {
}
