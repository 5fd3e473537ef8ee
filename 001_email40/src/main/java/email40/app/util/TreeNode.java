/*
 * Node of a binary search tree in which each key appears once, with all values put under it kept
 * in an array in arrival order. compare defines the key order for Integer, Long and String keys.
 * collectValues walks the tree in order to flatten every value.
 */
package email40.app.util;

import java.io.UnsupportedEncodingException;

final class TreeNode {
	private final ValueTree tree;
	private Object[] values;

	public Object key;
	public TreeNode left, right;

	public TreeNode(ValueTree tree, Object key, Object value) {
		this.tree=tree;
		values=null;
		left=right=null;
		this.key=key;
		this.values=new Object[] { value };
	}

	/**
	 * Creates a child on the side compare picks, replacing any child already there, so it is only
	 * called on the node where a search stopped. An equal key grows the value array by one and
	 * appends the value.
	 */
	public final void insert(Object key, Object value) {
		int compare=compare(key, this.key);

		if(compare>0) right=new TreeNode(this.tree, key, value);
		else if(compare<0) left=new TreeNode(this.tree, key, value);
		else if(compare==0) {
			Object[] old=values;
			values=new Object[values.length+1];
			System.arraycopy(old, 0, values, 0, old.length);
			values[old.length]=value;
		}
	}

	/**
	 * Numbers compare by value. Strings compare by their GBK bytes, where a byte with the high bit
	 * set (negative in Java) sorts after a positive byte, and a shorter string that is a prefix
	 * sorts first, so "a" precedes "ab". Keys of other types compare equal.
	 */
	public static int compare(Object key1, Object key2) {
		if(key1 instanceof Integer) {
			int i1=((Integer)key1).intValue();
			int i2=((Integer)key2).intValue();

			if(i1<i2) {
				return -1;
			} else if(i1==i2) {
				return 0;
			} else {
				return 1;
			}
		} else if(key1 instanceof Long) {
			long l1=((Long)key1).longValue();
			long l2=((Long)key2).longValue();

			if(l1<l2) {
				return -1;
			} else if(l1==l2) {
				return 0;
			} else {
				return 1;
			}
		} else if(key1 instanceof String) {
			byte[] b1, b2;

			try {
				b1=((String)key1).getBytes("GBK");
				b2=((String)key2).getBytes("GBK");

				for(int i=0; i<b1.length&&i<b2.length; i++) {
					if(b1[i]>0&&b2[i]<0)
						return -1;
					else if(b1[i]<0&&b2[i]>0)
						return 1;
					else if(b1[i]>b2[i])
						return 1;
					else if(b1[i]<b2[i]) return -1;
				}

				if(b1.length<b2.length) {
					return -1;
				} else if(b1.length==b2.length) {
					return 0;
				} else {
					return 1;
				}
			} catch(UnsupportedEncodingException e) {
				return ((String)key1).compareTo((String)key2);
			}
		}

		return 0;
	}

	/**
	 * Left subtree, own values, then right subtree, so the result follows ascending key order.
	 */
	public final Object[] collectValues() {
		Object[] lvals=null, rvals=null, vals;
		int length=values.length;
		int cindex=0;

		if(left!=null) {
			lvals=(Object[])left.collectValues();
			length+=lvals.length;
		}

		if(right!=null) {
			rvals=(Object[])right.collectValues();
			length+=rvals.length;
		}

		vals=new Object[length];

		if(lvals!=null) {
			System.arraycopy(lvals, 0, vals, 0, lvals.length);
			cindex=lvals.length;
		}

		System.arraycopy(values, 0, vals, cindex, values.length);
		cindex+=values.length;

		if(rvals!=null) System.arraycopy(rvals, 0, vals, cindex, rvals.length);

		return vals;
	}
}
