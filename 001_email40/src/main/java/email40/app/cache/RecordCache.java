package email40.app.cache;

import email40.app.io.FileInfo;
import email40.app.registry.ServiceRegistry;
import email40.app.account3.DataReader;
import email40.app.account3.LruTableCache;
import email40.app.account3.MailStore;
import email40.app.account3.ObjectWriter;
import email40.app.account3.StoreHandle;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps up to cacheSize pages in memory in entries. The slots table maps each key to a row {key,
 * Integer slot}, and the slot index, below capacity, selects the stored file of that page.
 */
public final class RecordCache
{
	// header value of every stored record
	private static final int MAGIC_VALUE = 1128747600;
	
	private LruTableCache entries;
	private LruTableCache slots;
	private final MailStore connector;
	private final CacheFactory storage;
	
	//these parameters will be used when creating or loading
	//pages
	private final int mode;
	private final int options;
	private String storeName;
	private final int capacity;
	
	private RecordCache(MailStore connector,CacheFactory storage,String storeName,int cacheSize,int capacity,int mode,int options)
	{
		
		this.connector=connector;
		this.storage=storage;
		this.storeName=storeName;
		this.capacity=capacity;
		this.mode=mode;
		this.options=options;
		
		entries=new LruTableCache(cacheSize / 2, cacheSize, 0);
		slots=new LruTableCache(capacity / 2, capacity, 0);
		
	}
	
	/**
	 * Opens a persistent cache.
	 * @param userName The user name.
	 * @param connector The handler for storing cache information.
	 * @param pageFactory The factory to create user generated cache contents.
	 * @param storeSpecifier The store specifier.
	 * @param cacheSize The number of cache contents kept in memory.
	 * @param capacity The number of contents on overall (memory + persistent).
	 * @param mode The mode used to create new cache contents.
	 * @param options The options used to create new cache contents.
	 * @return A new lru cache database.
	 */
	public static RecordCache open(String userName,MailStore connector,CacheFactory pageFactory,String storeSpecifier, int cacheSize,int capacity, int mode,int options)
	{
		RecordCache result=new RecordCache(connector,pageFactory,storeSpecifier,cacheSize,capacity,mode,options);
		Object[][] newRecords=new Object[capacity][];
		Hashtable recordCreations=new Hashtable(capacity);
		Hashtable recordIndices=new Hashtable(capacity);
		
		StoreHandle localConnector=(StoreHandle)ServiceRegistry.getService(StoreHandle.class);
		Vector messageEntries=findEntries(connector,userName, storeSpecifier);
		
		for (int i=0; i<messageEntries.size(); i++) 
		{
			DataReader dataInput=null;
			StoreHandle handle=null;
			boolean shouldInvalidCheck=false;
			try
			{
				FileInfo info=(FileInfo)messageEntries.elementAt(i);
				// A name without a number gives -1, and that file is closed without its header
				// being read.
				int index=parseIndex(info.getName());
				handle=localConnector.withName(info.getName());
				dataInput=handle.openReader();
				if (dataInput == null) continue;
				if (index >= 0)
					{
					//check validity
					int identifier=dataInput.readInt();
					short version=dataInput.readShort();
					// A bad header or an IOException makes the finally block sync the handle
					// before closing it.
					if (identifier != MAGIC_VALUE || version != 1)
						{
						
						shouldInvalidCheck=true;
						}
					else
						{
						String label=dataInput.readString();
						long utcStamp=dataInput.readLong();
						Integer candidate=(Integer)recordIndices.get(label);
						Long candidateStamp=(Long)recordCreations.get(label);
						// When two files carry the same key, the newer timestamp keeps it and the
						// older row is cleared. On an equal stamp, the file read later wins.
						if (candidate!=null)
							{
							if (candidateStamp>utcStamp)
								{
								//current record is older than the already stored-one.
								shouldInvalidCheck=false;
								continue;
								}
							
							newRecords[((Integer)candidate).intValue()]=null; //remove the old one
							}
						recordCreations.put(label, new Long(utcStamp));
						recordIndices.put(label , new Integer(index));
						Object[] record=new Object[]{label,new Integer(index)};
						
						newRecords[index]=record;
						}
				
				}
			}
			catch (Exception exception)
			{
				shouldInvalidCheck=true;
			}
			finally
			{
				if (dataInput != null)
					try
					{
						dataInput.close();
					}
					catch (IOException exception1) { }
				if (handle!=null)
					{
					if (shouldInvalidCheck) handle.sync();
					handle.close();
					}
			}
		}
		// The key stored in each file is the full makeKey form, so get finds these rows.
		for (int i=0;i<newRecords.length; i++)
			{
			if (newRecords[i]!=null)
				result.slots.put(newRecords[i][0], newRecords[i]);
			}
		return result;
	}
	
	/**
	 * Writes the cached page with the given label to its store slot.
	 * @param userName The user name.
	 * @param label The label for storing cache data.
	 */
	public synchronized void put(String userName,String label)
		{
		// Callers pass the plain label, while both tables are keyed by the prefixed form.
		label=makeKey(label);
		SlidingCache pageC=(SlidingCache)entries.get(label);
		if (pageC!=null)
			writeRecord(userName, label, pageC);
		}
		
	private void writeRecord(String userName,String label,SlidingCache iterCache)
		{
		Object[] optEntry;
		// Pages whose flag 0 is clear, or that have no slot, are not written.
		if (!iterCache.getFlag(0)) return;
		if ((optEntry=(Object[])slots.get(label))==null) return;
		int index=((Integer)optEntry[1]).intValue();
		StoreHandle cacheFile=connector.openWithKeyAlt(userName, storeName, index);
		try
		{
			ObjectWriter output=cacheFile.openOptions();
			// Layout read back by readRecord and open: magic int, version short 1, key, write
			// time, page data. The write time decides between files with the same key.
			output.writeInt(MAGIC_VALUE);
			output.writeShort(1);
			output.writeObject(label);
			output.writeLong(System.currentTimeMillis());
			iterCache.writeTo(output);
		}
		catch (IOException exception)
		{
			// On a write error the handle is synced, and the finally block closes it again.
			cacheFile.close();
			cacheFile.sync();
			return;
		}
		finally
		{
			cacheFile.close();
		}
		
		}
	
	/**
	 * Returns a cached record with given label as key.
	 * @param userName The user name.
	 * @param label1 The label.
	 * @param create Not consulted; a missing page is always created.
	 * @return The cached page.
	 */
	public synchronized SlidingCache get(String userName,String label1, boolean create)
	{
		// a missing page is always created, whatever create says
		boolean createMissing = true;
		label1 = makeKey(label1);
		Vector backup=new Vector();
		backup.setSize(2);
		SlidingCache cache1;
		// A page in memory is returned as is. Otherwise it is read from its slot, and a new page
		// is created only if that fails.
		if ((cache1 = (SlidingCache) entries.get(label1))!=null)
		{
			Object oldPage = slots.get(label1);
			backup.setElementAt( cache1, 0 );
		}
		else
		{
			Object[] label;
			cache1 = null;
			if ((label = (Object[]) slots.get(label1))!=null &&
				( cache1 = readRecord(userName, ( (Integer) (label)[1]).intValue()) ) != null )
			{
				// page found, put page in table
				Object oldPage;
				// An evicted page is written to its slot before the factory releases it.
				if ((oldPage = entries.putAndEvict(label1, cache1)) != null)
				{
					SlidingCache evictedPage = oldPage == null ? null : (SlidingCache)oldPage;
					writeRecord(userName, evictedPage.label, evictedPage);
					storage.removePage(evictedPage.label);
				}
				backup.setElementAt( cache1, 0 ); 
			} 
			else if ( !createMissing )
				backup = null;
			else
			{
				cache1 = storage.createPage(label1, mode, options);
				Object oldPage;
				if ((oldPage = entries.putAndEvict(label1, cache1)) != null)
					{
					SlidingCache evictedPage = oldPage == null ? null : (SlidingCache) oldPage;
					writeRecord(userName, evictedPage.label, evictedPage);
					storage.removePage( evictedPage.label );
					}
					
				Object[] rec=new Object[]{label1,null};
				Object val;
				int slotId=-1;
				// A new key with no eviction takes the lowest slot not used by another row; with
				// slots 0 and 2 taken, it gets 1. rec is skipped because its slot is still null.
				// If a row is evicted, its slot is reused.
				if ((val=slots.putAndEvict(label1,rec))==null)
					{
					boolean[] slotUsages=new boolean[capacity];
					Enumeration allValues=slots.valueEnumeration();
					while (allValues.hasMoreElements())
						{
						Object[] row=(Object[])allValues.nextElement();
						if (row==rec) continue;
						slotUsages[((Integer)row[1]).intValue()]=true;
						}
					for (int i=0;i<slotUsages.length; i++)
						{
						if (!slotUsages[i])
							{
							slotId=i;
							break;
							}
						}
					// Thrown when every index below capacity is taken.
					if (slotId==-1) throw new RuntimeException();
					}
				else slotId=((Integer)((Object[])val)[1]).intValue();
				rec[1]=new Integer(slotId);
				backup.setElementAt( cache1, 0 );
			}
		}
		if (backup==null)
			return null;
		else
			return (SlidingCache)backup.elementAt(0);
	} // get(String, String, boolean)
	
	private SlidingCache readRecord(String userName,int id)
	{
		
		// Returns null for a missing file, a bad header or a read error, and syncs the handle in
		// those cases.
		StoreHandle dataInputHandle=connector.openWithKey(userName, storeName, id);
		DataReader dataInput=dataInputHandle.openReader();
		if (dataInput==null)
			{
			dataInputHandle.close();
			return null;
			}
		SlidingCache result=null;
		try
		{
			int val=dataInput.readInt();
			short version=dataInput.readShort();
			if (val!=MAGIC_VALUE || version != 1)
				throw new IOException();
			String name=dataInput.readString();
			long utcStamp=dataInput.readLong();
			result=storage.loadPage(name, dataInput, mode, options);
		}
		catch (IOException ex)
		{
			dataInputHandle.sync();
			result=null;
		}
		finally
		{
			try
				{
				dataInput.close();
				}
			catch (IOException closeException)
				{
				}
			dataInputHandle.close();
		}
		if (result==null) dataInputHandle.sync();
		return result;
	}
	
	private String makeKey(String label)
	{	
		// For example, storeName "inbox" and label "7" give "CG_inbox_7".
		return new StringBuffer(64).append("CG_").append(storeName).append('_').append(label).toString();
	}
	
	/**
	 * Drops all cached pages and all slot assignments.
	 */
	public synchronized void clear()
	{
		// evictAll does not write pages to their slots; call put first to keep a page.
		evictAll();
		slots.clear();
	}
	
	/**
	 * Removes all pages from the memory cache and releases them at the factory.
	 */
	public synchronized void evictAll()
	{
		Enumeration pages;
		for (pages=entries.valueEnumeration(); pages.hasMoreElements();)
		{
			SlidingCache cache = (SlidingCache) pages.nextElement();
			storage.removePage(cache.label);
		}

		entries.clear();
	}
	
	private static Vector findEntries(MailStore connector,String userName, String storeName)
	{
        FileInfo fileRoot = null;
        Vector found = new Vector();
        Object tempObject;
        if ( !((tempObject=ServiceRegistry.getService(FileInfo.class)) instanceof FileInfo) )
            return found;
        else fileRoot = (FileInfo)tempObject;
	    
        StoreHandle connectorHandle = null;
	
	    try
	    {
		    // The folder comes from the path of slot 0. Any file in it whose name is that of
		    // slot 0 up to its last '_' is returned, and an exception yields whatever was found so far.
		    connectorHandle = connector.openWithKey(userName, storeName, 0);
	        FileInfo storeFile = fileRoot.resolveChild(connectorHandle.getPath());
	        FileInfo userRoot = fileRoot.resolveChild(storeFile.getParentPath());
	        String prefix = storeFile.getName().substring(0, storeFile.getName().lastIndexOf('_') + 1);
        
	        // collect all files of that folder that are pages of this store
	        FileInfo[] files = userRoot.listFiles();
	        for (int i = 0; files != null && i < files.length; i++)
	        {
	            if (files[i].isDirectory() == false &&
                    files[i].getName().startsWith(prefix))
	                found.addElement(files[i]);
	        }
	    }
	    catch (Exception e)
	    {}
        finally
        {
        	if (connectorHandle!=null)
        		connectorHandle.close();
        }
	
        return found;
	}
	
	/**
	 * Returns the number after the last '_', up to the first '.' after it; "x_12.dat" gives 12.
	 * Returns -1 for null, for a name with no '_', or for a non-number.
	 */
	private static int parseIndex( String resourceName )
	{
	    if (resourceName == null) return -1;
	    try
	    {
	    	int dotat = resourceName.lastIndexOf('_');
	    	if (dotat > -1) resourceName = resourceName.substring(dotat + 1);
	    	else return -1;
	
	        int idx = resourceName.indexOf('.');
	        String indexS;
	        int index;
	        if (idx > -1)
	        {
	            indexS = resourceName.substring(0, idx);
	            index = Integer.parseInt(indexS);
	        }
	        else index = Integer.parseInt(resourceName);
	        return index;
	    }
	    catch (Exception e) { return -1; }
	}
	
}
