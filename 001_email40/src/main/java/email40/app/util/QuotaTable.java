/*
 * Keeps objects in named vectors under capacities that parse reads from a "name=count;..." spec,
 * plus an optional total cap under the key "MAX". add files an object under its named container,
 * or for an unknown name under another container with room, in the table's enumeration order. It
 * refuses the object once the total or the container's count is reached. get, remove, keys and
 * clear work on the stored vectors; until parse has run, add refuses everything.
 */
package email40.app.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class QuotaTable {
	private Hashtable table;
	/**
	 * Maps each container name to its Integer capacity; "MAX" caps the total across all
	 * containers.
	 */
	public Hashtable limits;
	public String source;

	public QuotaTable() {
		table=null;
		limits=null;
		source=null;
		table=new Hashtable();
	}

	public final boolean add(Object container, Object object) {
		Object temp, max, vector=null;
		Enumeration enumeration;
		int quota=-1, size;
		boolean added=false;
		
		if(limits==null||container==null) return added;
		
		// Unknown container: fall back to the first one that still has room.
		if((temp=limits.get(container))==null){
			container=null;
			enumeration=limits.keys();
			while(enumeration.hasMoreElements()) {
				Object key=enumeration.nextElement();
				// MAX is a total cap, not a container, so it is never chosen.
				if("MAX".equals(key)) continue;
				int quon=((Integer)limits.get(key)).intValue();
				
				// Containers with a non-positive count or a full vector are skipped; if none is
				// left, container stays null and nothing is added.
				if(quon<=0||(vector=table.get(key))!=null&&((Vector)vector).size()>=quon){
					continue;
				}
				
				container=(String)key;
				temp=limits.get(container);
				break;
			}
		}else{
			vector=table.get(container);
		}
		
		size=size2();
		
		if((max=limits.get("MAX"))instanceof Integer){
			// The total is taken before this add and compared with >=, so with MAX=3 a fourth
			// object is refused.
			if((size)>=((Integer)max).intValue()){
				container=null;
			}
		}
		
		if(container!=null&&((Integer)temp).intValue()>0){
			// The first object of a container creates its vector; a count of 0 admits none.
			if(vector==null){
				vector=new Vector();
				
				table.put(container, vector);
				((Vector)vector).addElement(object);
				
				added=true;
			}else{
				// With a count of 2 and two objects stored, a third add is refused.
				quota=((Integer)temp).intValue();
				if(((Vector)vector).size()<quota){
					((Vector)vector).addElement(object);
					
					added=true;
				}
			}
		}
		
		return added;
	}

	public final Vector get(Object key) {
		return (Vector)table.get(key);
	}

	public final void clear() {
		Object key;
		Enumeration enumeration;

		// Each vector is emptied before the table is dropped, so vectors handed out earlier by get
		// become empty too.
		enumeration=table.elements();

		while(enumeration.hasMoreElements()) {
			if((key=enumeration.nextElement()) instanceof Vector) {
				((Vector)key).removeAllElements();
			}
		}

		table.clear();
	}

	public final Enumeration keys() {
		return table.keys();
	}

	public final int size2() {
		Enumeration enumeration=table.keys();
		Object key, vector;
		int size=0;

		while(enumeration.hasMoreElements()){
			key=enumeration.nextElement();

			if(key!=null&&(vector=table.get(key))instanceof Vector) {
				size+=((Vector)vector).size();
			}
		}

		return size;
	}

	public final void remove(String name, int index) {
		Object vector;
		// Unknown names are ignored; an index outside the vector throws
		// ArrayIndexOutOfBoundsException.
		if((vector=table.get(name)) instanceof Vector) {
			((Vector)vector).removeElementAt(index);
		}
	}

	// Parses "name[=count];name[=count];..." into the limits table; a missing count means 1.
	public final void parse(String spec) {
		int i;
		String name, value;

		if(spec!=null) {
			// Each call replaces the previous limits. "a=2;b" gives a→2 and b→1, and a non-numeric
			// count makes parseInt throw NumberFormatException.
			limits=new Hashtable();
			source=spec;

			while(true){
				if((i=spec.indexOf(';'))>0){
					name=spec.substring(0, i);
					spec=spec.substring(i+1);
				}else{
					name=spec;
					spec="";
				}
	
				if((i=name.indexOf('='))>0) {
					value=name.substring(i+1);
					name=name.substring(0, i);
				} else {
					value="1";
				}
	
				limits.put(name, new Integer(Integer.parseInt(value)));
	
				// A trailing ';' leaves an empty remainder and ends the loop.
				if(spec.length()<=0) break;
			}
		}
	}
}
