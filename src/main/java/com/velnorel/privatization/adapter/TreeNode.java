/*
 * Immutable node of a flattened tree list: the adapter links children to parents by the integer
 * nodeId and parentNodeId, indents by level, and lists children only under expanded nodes.
 */
package com.velnorel.privatization.adapter;

/**
 * 树形列表的一个节点：记录id、名称、层级、本节点及父节点的序号、是否有子节点、是否展开
 */
public class TreeNode {

	private String id;
	private String name;
	/**
	 * Depth used for indentation; level 0 gets none.
	 */
	private int level;
	/**
	 * Integer key that children refer to through parentNodeId, separate from the string id.
	 */
	private int nodeId;
	private int parentNodeId;
	private boolean hasChildren;
	private boolean expanded;

	public TreeNode(String id, String name, int level, int nodeId, int parentNodeId, boolean hasChildren,
			boolean expanded) {
		this.id = id;
		this.name = name;
		this.level = level;
		this.nodeId = nodeId;
		this.parentNodeId = parentNodeId;
		this.hasChildren = hasChildren;
		this.expanded = expanded;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public int getNodeId() {
		return nodeId;
	}

	public int getParentNodeId() {
		return parentNodeId;
	}

	public boolean isExpanded() {
		return expanded;
	}

}
