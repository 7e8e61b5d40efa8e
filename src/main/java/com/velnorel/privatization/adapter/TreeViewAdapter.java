/*
 * Flattens root nodes and their expanded descendants into visibleNodes in depth-first order and
 * shows each as an indented name row. The flat list is rebuilt in the constructor and on every
 * notifyDataSetChanged, so expansion state is read only then. The row whose string id equals
 * currentId is bold.
 */
package com.velnorel.privatization.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnorel.privatization.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 树形列表：依次显示根节点及已展开节点的子节点，按层级缩进；当前记录（currentId）加粗
 */
public class TreeViewAdapter extends BaseAdapter {

	private List<TreeNode> rootNodes;
	private List<TreeNode> childNodes;
	private LayoutInflater inflater;
	private String currentId;
	/**
	 * Only this list backs getCount and getView; rootNodes and childNodes are read only when it is
	 * rebuilt.
	 */
	private List<TreeNode> visibleNodes = new ArrayList<TreeNode>();

	public TreeViewAdapter(List<TreeNode> rootNodes, List<TreeNode> childNodes, LayoutInflater inflater,
			String currentId) {
		this.rootNodes = rootNodes;
		this.childNodes = childNodes;
		this.inflater = inflater;
		this.currentId = currentId;
		buildVisibleNodes();
	}

	private void buildVisibleNodes() {
		visibleNodes.clear();
		for (TreeNode root : rootNodes) {
			addWithChildren(root);
		}
	}

	private void addWithChildren(TreeNode node) {
		// The parent is added before its children, giving pre-order: root, child, grandchild, next
		// child.
		visibleNodes.add(node);
		if (!node.isExpanded()) {
			return;
		}
		for (TreeNode child : childNodes) {
			// Children match by parentNodeId against this node's nodeId, in childNodes order; the
			// identity check keeps a node from adding itself.
			if (child.getParentNodeId() == node.getNodeId() && child != node) {
				addWithChildren(child);
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilt before notifying so the list view's following getCount sees the new visible set.
		buildVisibleNodes();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return visibleNodes.size();
	}

	@Override
	public Object getItem(int position) {
		return visibleNodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.tree_view_item, parent, false);
		}
		TreeNode node = visibleNodes.get(position);
		TextView name = (TextView) view.findViewById(R.id.tree_view_item_name);
		name.setText(node.getName());
		// Set both ways each call so a recycled row does not keep bold from another node.
		name.setTypeface(null, node.getId() != null && node.getId().equals(currentId) ? Typeface.BOLD : Typeface.NORMAL);
		// 24 dp per level converted to pixels; at density 2, level 3 gives 48 * 3 = 144 px of left
		// padding.
		int indent = (int) (24 * view.getResources().getDisplayMetrics().density) * node.getLevel();
		view.setPadding(indent, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
		return view;
	}
}
