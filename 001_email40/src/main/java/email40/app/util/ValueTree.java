/*
 * Sorted multimap built on TreeNode. put descends from the root and lets the last node visited
 * take the value, and keys of a class other than the root's are ignored. values returns everything
 * in key order, or null when empty.
 */
package email40.app.util;

public final class ValueTree {
	private TreeNode root;

	public ValueTree() {
		root=null;
	}

	public final void put(Object key, Object value) {
		if(root==null) {
			root=new TreeNode(this, key, value);
			return;
		}

		if(key.getClass()==root.key.getClass()) {
			TreeNode parent=null, node=root;

			while(node!=null) {
				int compare=TreeNode.compare(key, node.key);
				parent=node;

				if(compare>0) node=node.right;
				else if(compare<0) node=node.left;
				else if(compare==0) node=null;
			}

			if(parent!=null) parent.insert(key, value);
		}
	}

	public final Object[] values() {
		Object[] values=null;

		if(root!=null) {
			values=(Object[])root.collectValues();
		}

		return values;
	}
}
