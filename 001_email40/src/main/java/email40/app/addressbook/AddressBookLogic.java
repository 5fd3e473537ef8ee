/*
 * Serves the address book's cached contact lists (folders from an account's recent addresses,
 * filters from message senders, drafts and messages) and answers loads, searches, stores, updates
 * and key lookups on them through envelopes. Public methods build a ContactRequest and either post
 * a type-401 envelope addressed back to this listener, enqueue it with the CommunicationManager,
 * or let requestIfAbsent first send a type-28 resolve request that holds it as parent. dispatch
 * routes each arriving envelope by its type and count to the private workers, which rebuild a
 * shared list, set its state counter and post a result envelope whose attachments2 holds the list.
 * Kind-4 store, update, lookup and search work goes out as an ActionCommand to a ResultHandler
 * found through ServiceRegistry, which answers through applyResults and notifyMode. The lists,
 * their counters and helpers such as isComplete, verify, isUnique and findEntry are inherited.
 */
package email40.app.addressbook;

import email40.app.util.ValueTree;
import email40.app.util.StringUtils;
import email40.app.message.EventListener;
import email40.app.message.Envelope;
import email40.app.message.NavigationController;
import email40.app.account3.Setting;
import email40.app.account3.AccountInfo;
import email40.app.account3.HeaderInfo;
import email40.app.account3.SyncManager;
import email40.app.html.AccountStore;
import email40.app.request.ClientRequest;
import email40.app.request.ContactRequest;
import email40.app.contacts.Contact2;
import email40.app.cache.CacheCursor;
import email40.app.comm2.CommunicationManager;
import email40.app.mail.MailUtil;
import email40.app.registry.ServiceRegistry;
import email40.app.callback.ActionCommand;
import email40.app.callback.ResultHandler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class AddressBookLogic extends AccountStore implements EventListener
{
	/**
	 * The kind-4 search request last handed to the ResultHandler; applyResults writes the returned
	 * list into it, so dispatch sets it before calling dispatchRequest.
	 */
	private ContactRequest pending2 = null;
	/**
	 * The last ActionCommand built by any of the four dispatch helpers; notifyMode posts it back
	 * as the payload of its count-4 envelope.
	 */
	private ActionCommand lastEvent = null;
	/**
	 * Handle returned when the contact sync handler is registered as this object is built;
	 * applyStatus copies it into parentId of every request passing through requestIfAbsent.
	 */
	private short flags = MailUtil.register( ContactSyncHandler.getInstance() );
	/**
	 * ResultHandler's Class, looked up on the first dispatch helper call and reused by all later
	 * ones.
	 */
	private static Class listenerClass;
	
	/**
	 * Creates the instance on the first call, kept in the inherited instance field; later calls
	 * return that same object.
	 */
	public static AccountStore getInstance()
	{
		if( instance == null )
			instance = new AddressBookLogic();

		return instance;
	}
	
	private AddressBookLogic()
	{
		// Registration must come first, because the lookup below reads back the id assigned to
		// this name; itemCount then serves as sequenceNo and as first envelope argument wherever
		// this class addresses an envelope to itself.
		NavigationController.getInstance().registerListener( "ADDRESSBOOK_LOGIC_ID", this );
		itemCount =
			NavigationController.getInstance().getListenerId( "ADDRESSBOOK_LOGIC_ID" ); 
		clearAccountKey();
	}
	
	/**
	 * Replies (types other than 401 and 421) may refresh the message list (count 6) or relay a
	 * resolve result (count 2), and all but count 2 go on to dispatchEvent. Type 401 with counts
	 * 1, 3, 4 and 5 runs loads, stores, updates and lookups, and count 6 with 401 or 421 runs one
	 * search step. When finish is set, the request gets status 200 at the end unless isComplete
	 * already holds.
	 */
	public final void dispatch( Envelope msg )
	{
		boolean post = true, finish = false;
		ClientRequest req = ( ClientRequest )msg.payload;
	
		// Every type except 401 and 421 lands here, whatever its count.
		if( msg.type != 401 && msg.type != 421 )
		{
			switch( msg.count )
			{
			// handleLoaded refreshes the message list, then this case shares the finish of counts
			// 1, 3 and 4.
			case 6:
				handleLoaded( req, msg );
				// falls through
			case 1:
			case 3:
			case 4:
				finish = true;
				break;
	
			case 2:
			{
				ContactRequest req2 = ( ContactRequest )req;
				
				// the resolve request finished: resend or drop the request that waited for it
				if( msg.type == 415 )
				{
					// In this class only requestIfAbsent sets parent, on its type-28 request; a
					// 415 reply re-enqueues that held-back request under the same serial.
					if( req2.parent != null )
						CommunicationManager.getInstance().enqueue( true, true, req2.serial, req2.parent );
				}
				else if( msg.type == 416 && req2.parent != null )
				{
					// A 416 reply reposts the parent with type 416 under count 2 and detaches it,
					// so any later reply for this resolve request finds no parent.
					Envelope env = Envelope.ofValueWithMode( -1, 416, 2, req2.parent );
					NavigationController.getInstance().postEvent( env );
					req2.parent = null;
				}
				
				// Resolve replies end here and never reach dispatchEvent.
				post = false;
				break;
			}
	
			case 5:
				finish = true;
				break;
				
			default:
				break;
			}
			
			if( post )
				dispatchEvent( msg );
		}
		else if( msg.count == 1 && msg.type == 401 )
		{
			if( req instanceof ContactRequest )
			{
				ContactRequest req2 = ( ContactRequest )req;
				
				// kind2 1 rebuilds folders from the account's recent addresses, one contact per
				// distinct address name.
				if( req2.kind2 == 1 )
				{
					// build the folder entries from the account's recent addresses
					Hashtable table = new Hashtable();
					folders.removeAllElements();
					AccountInfo info = new AccountInfo( new email40.app.config.AccountInfo() );
					info = SyncManager.getInstance().getStore().getAccount( req2.serial );
					int n = info.recentAddresses.size();
					String key = Contact2.ACCOUNT_TYPES[ 2 ];

					for( int i = 0; i < n; i++ )
					{
						Setting setting = ( Setting )info.recentAddresses.elementAt( i );
						String email = setting.name;
						String value = setting.value;
						String okey = ( String )table.get( email );
						
						if( okey == null )
						{
							// remember email to prevent possible doubles
							table.put( email, email ); 
							Contact2 contact =
								new Contact2( key, null );

							contact.starred = true;
							contact.emails.add( key, email );
							contact.name += value;
							
							// req2.weight holds the filter loadEntries received as rank; a contact
							// failing isComplete is dropped, but its address still counts in
							// table.
							if( isComplete( contact, req2.weight ) )
								folders.addElement( contact );
							
							// table counts every distinct address seen, kept or not, and the test
							// follows the add, so with rank 250 the loop stops after the 251st
							// distinct address.
							if( table.size() > req2.rank )
								break;
						}
					}

					// The request carries the shared folders Vector itself, and folderCount 2 lets
					// later loadEntries calls return it without posting.
					req2.attachments2 = folders;
					folderCount = 2;
					Envelope env = Envelope.ofValueWithMode( -1, 415, 1, req );
					NavigationController.getInstance().postEvent( env );
				}
				else if( req2.kind2 == 2 )
					loadContacts( req );
				else if( req2.kind2 == 4 )
					sortHistory( req );
				else if( req2.kind2 == 8 )
					sortFavorites( req );
				
				// Every type-401 count-1 request is finished, whatever its kind2.
				finish = true;
			}
		}
		else if( msg.count == 6 )
		{
			if( req instanceof ContactRequest )
			{
				ContactRequest req2 = ( ContactRequest )req;
				
				if( msg.type == 401 || msg.type == 421 )
				{
					// lowerBound 4 depends on the type: a 421 step of a deep search scans drafts
					// locally, while a fresh 401 search goes to the ResultHandler and is answered
					// through applyResults.
					if( req2.lowerBound == 4 )
					{
						if( msg.type == 421 )
							collectMatches( req );
						else
						{
							// The request is stored first so applyResults can fill it; upperBound
							// becomes the search fields, lowerLimit the match mode, closed the
							// autocomplete flag, upperLimit the result fields and rank the maximum
							// count.
							pending2 = req2;
							dispatchRequest( this, pending2.upperBound, pending2.recipients,
								pending2.lowerLimit, pending2.closed, pending2.upperLimit, pending2.rank );
						}
					}
					else if( req2.lowerBound == 8 )
					{
						// Both types end in collectMatches over messages.
						if( msg.type == 421 )
							collectMatches( req );
						else
							collectMatches( req );
					}
					else if( req2.lowerBound == 16 )
						filterByFields( req );
					else
						collectMatches( req );
				}
			}
		}
		else if( msg.count == 5 && msg.type == 401 )
		{
			// Lookup step that findEntryByKey posts for kind 4.
			if( req instanceof ContactRequest && ( ( ContactRequest )req ).kind2 == 4 )
			{
				ContactRequest req2 = ( ContactRequest )req;
				Contact2 entry;
				
				// The cache is checked again: an entry found but not starred goes to the
				// ResultHandler as a single fetch, while a missing or starred one is answered at
				// once with 415 under count 5.
				if( ( entry = findEntry( req2.kind2, req2.name, req2.label ) ) != null && !entry.starred )
					dispatchSingle( this, entry );
				else
				{
					req.status = 200;
					Envelope env = Envelope.ofValueWithMode( -1, 415, 5, req );
					NavigationController.getInstance().postEvent( env );
				}
			}
		}
		else if( msg.count == 3 && msg.type == 401 )
		{
			// Store step that storeEntry posts for kind 4.
			if( req.typeCode == 25 )
			{
				ContactRequest req2 = ( ContactRequest )req;
				
				if( req2.kind2 == 4 )
				{
					dispatchEntry( this, req2.account );
					finish = true;
					// folderCount 0 makes the next kind-1 loadEntries call rebuild the folders.
					folderCount = 0;
				}
				else if( req2.kind2 == 8 )
					finish = true;
			}
		}
		else if( msg.count == 4 && msg.type == 401 && req.typeCode == 26 )
		{
			ContactRequest req2 = ( ContactRequest )req;
			
			if( req2.kind2 == 4 )
			{
				// fieldFlags holds the weight given to updateEntry.
				dispatchEntryFlags( this, req2.account, req2.fieldFlags );
				finish = true;
			}
			else if( req2.kind2 == 8 )
				finish = true;
		}
		
		if( finish )
			finishRequest( req );
	}
	
	/** Returns the cached entries of a kind or requests them to be loaded
	 * @param kind - entry kind
	 * @param rank - filter passed to isComplete
	 * @param weight - sort key (1 = full name, 2 = type)
	 * @param verified - ascending sort order
	 * @param limit - maximum number of items
	 */
	public final Vector loadEntries( short kind, short rank, short weight, boolean verified,
		int limit )
	{
		// Without an account key nothing is posted and null is returned.
		if( !hasAccountKey() )
			return null;

		Vector list = null;
		String assoc = getAccountKey();
		boolean load = false;
		ContactRequest req = new ContactRequest( ( short )23 );

		req.serial = SyncManager.getInstance().getStore().indexOfAccount( assoc );
		req.name = assoc;
		req.sequenceNo = itemCount;
		req.title = "";
		req.address = "";
		req.kind2 = kind;
		// The arguments are stored crosswise: rank goes to req.weight (the isComplete filter),
		// weight to req.limit (1 orders by name, 2 by defaultType) and limit to req.rank (the
		// cap).
		req.weight = rank;
		req.limit = weight;
		req.verified = verified;
		req.rank = limit;

		// Each list has a state: 0 means not loaded, so a load is posted; 1 means a posted load is
		// awaited; 2 means the list is ready and is returned.
		if( kind == 1 )
		{
			if( folderCount == 2 )
				list = folders;
			else if( folderCount == 0 )
				load = true;
		}
		else if( kind == 2 )
		{
			if( filterCount == 2 )
				list = filters;
			else if( filterCount == 0 )
				load = true;
		}
		else if( kind == 4 )
		{
			if( draftCount == 2 )
			{
				// Drafts fit one filter only: sortHistory records its filter in ruleCount, so
				// drafts built with rank 8 are reloaded when rank 0 is asked for.
				if( ruleCount == rank )
					list = drafts;
				else
				{
					draftCount = 0; 
					load  = true;
				}
			}
			else if( draftCount == 0 )
				load  = true;
		}
		else if( kind == 8 && messageCount == 2 )
		{
			// Kind 8 is never loaded here; messages are filled by handleLoaded from search replies
			// and returned only once messageCount is 2.
			list = messages;
		}

		// The load comes back to dispatch under count 1, which picks the worker by kind2; state 1
		// keeps repeated calls from posting it again.
		if( load )
		{
			Envelope req2 = Envelope.ofValueWithMode( itemCount, 401, 1, req );
			NavigationController.getInstance().postEvent( req2 );

			if( kind == 1 )
				folderCount = 1;
			else if( kind == 2 )
				filterCount = 1;
			else if( kind == 4 )
				draftCount = 1;
		}
		else if( list == null )
		{
			// Reached when nothing is cached and no load was posted, as while a load is awaited,
			// for kind 8 without messages or for an unknown kind.
			Envelope req2 = Envelope.ofValueWithMode( -1, 416, 1, req );
			NavigationController.getInstance().postEvent( req2 );
		}

		return list;
	}

	/** Starts a search for entries matching the given words
	 * @param kind - entry kind to search
	 * @param groups - words to search for
	 * @param weight - filter passed to isComplete
	 * @param upperBound - stored as the request's upper limit
	 * @param limit - maximum number of items to be returned
	 * @param keepAlive - passed on with the request
	 * @return the request time used as handle, or null
	 */
	public final Object queryEntries( short kind, short rank, Vector groups,
		boolean verified, short weight, short upperBound,
		short fileBit, boolean mode, boolean open, short limit,
		boolean keepAlive )
	{
		Long handle = null;

		if( !hasAccountKey() )
			return null;
	
		String assoc = getAccountKey();

		// Any other kind returns null without posting anything.
		if( kind == 4 ||
				kind == 8  ||
				kind == 2  ||
				kind == 1  ||
				kind == 15  ||
				kind == 16 )
		{
			// The current time is both the returned handle and the request payload, so the
			// caller's handle travels with the request.
			handle = new Long( System.currentTimeMillis() );
			ContactRequest req = new ContactRequest( ( short )24 );

			req.keepAlive = keepAlive;
			req.serial = SyncManager.getInstance().getStore().indexOfAccount( assoc );
			req.name = assoc;
			req.sequenceNo = itemCount;
			req.title = "";
			req.address = "";
			req.payload = handle;
			
			// Kind 15 is a deep search: typeCode 24 makes collectMatches pass through folders,
			// filters, drafts and messages in turn from lowerBound 1, and the first two lists are
			// requested here first.
			if( kind == 15 )
			{
				req.typeCode = 24;
				req.lowerBound = 1;
				
				loadEntries( ( short )1, ( short )8, ( short )2, false, 250 );
				loadEntries( ( short )2, ( short )8, ( short )2, false, 250 );
			}
			else
			{
				if( kind == 1 )
				{
					loadEntries( ( short )1, ( short )8, ( short )2, false, 250 );
				}
				else if( kind == 2 )
				{
					loadEntries( ( short )2, ( short )8, ( short )2, false, 250 );
				}
				else if( kind == 16 )
					rules = null;
				else if( kind == 4 )
					setAddress( ( String )groups.elementAt( 0 ) );
				else if( kind == 8 )
				{
					// Kinds 4 and 8 read the first word, so groups must not be empty for them;
					// messageCount 1 marks a message search as awaited until handleLoaded or
					// isValid resets it.
					messageCount = 1;
					setDisplayName( ( String )groups.elementAt( 0 ) );
				}
	
				// lowerBound names the one list searched; kind 16 selects filterByFields, and its
				// old rules were dropped above.
				req.lowerBound = kind;
			}

			req.kind2 = kind;
			req.weight = weight;
			// Results are keyed by name and walked ascending; upperBound 12 sets both bit 8
			// (compare addresses) and bit 4 (compare names).
			req.limit = 1;
			req.verified = true;
			req.rank = limit;
			req.upperBound = 12;
			req.lowerLimit = 2;

			String end;
			
			// lowerLimit reaches verify as its third argument: it stays 2 for a one-letter first
			// word such as "a" and becomes 1 for "an".
			if( groups.size() > 0 && ( end = 
					( String )groups.elementAt( 0 ) ).length() > 1 )
				req.lowerLimit = 1;

			req.upperLimit = upperBound;
			// closed false lets either an address match or a name match accept a contact.
			req.closed = false;
			
			for( int n = 0; n < groups.size(); n++ )
				req.recipients.addElement( groups.elementAt( n ) );

			// collectMatches appends into attachments2, so the request starts with it empty.
			req.attachments2.removeAllElements();
			
			// Kind 8 goes to the CommunicationManager, after a resolve request when
			// requestIfAbsent finds no entries; other kinds come back to this listener as a
			// count-6 search step.
			if( kind == 8 )
			{
				if( !requestIfAbsent( req ) )
					CommunicationManager.getInstance().enqueue( true, true, req.serial, req );
			}
			else
			{
				req.status = 200;
				Envelope req2 = Envelope.ofValueWithMode( itemCount, 401, 6, req );
				NavigationController.getInstance().postEvent( req2 );
			}
		}

		return handle;
	}

	/**
	 * Reorders req.attachments2 in place and returns that same Vector: entries are keyed in a
	 * ValueTree by name (limit 1) or defaultType (limit 2), walked forward when verified is true
	 * and backward otherwise, and each is kept only if isUnique accepts every one of its addresses
	 * against the list rebuilt so far. Without an account key or request, null is returned.
	 */
	public final Vector getEntriesFor( ClientRequest req )
	{
		if( !hasAccountKey() || req == null )
			return null;
		
		ContactRequest req2 = ( ContactRequest )req;
		Object[] entryList = null;
		ValueTree prepList = new ValueTree();
		Vector contactList = req2.attachments2;
		
		for( int i = 0; i < contactList.size(); i++ )
		{
			Contact2 entry = ( Contact2 )contactList.elementAt( i );
			
			if( req2.limit == 1 )
				prepList.put( entry.name, entry );
			else if( req2.limit == 2 )
				prepList.put( new Integer( entry.defaultType ), entry );
		}
		
		// When values() gives null, the list is returned untouched.
		if( ( entryList = prepList.values() ) != null )
		{
			contactList.removeAllElements();
			int unit = 0;
			int some = 0;
			int start = 0;
			
			// With three values, verified true visits 0, 1, 2 and false visits 2, 1, 0; with none,
			// neither walk runs, since 0 > -1 ends one and -1 < 0 ends the other.
			if( req2.verified )
			{
				start = 0;
				some = entryList.length - 1;
				unit = 1;
			}
			else
			{
				some = 0;
				start = entryList.length - 1;
				unit = -1;
			}
			
			for( int i = start; ( req2.verified && i <= some ) || 
					( !req2.verified && i >= some ); i += unit )
			{
				Contact2 entry = ( Contact2 )entryList[ i ];
				boolean crit = true;
				Enumeration accounts = entry.emails.keys();
				
				// keep only entries whose addresses are not yet in the list
				while( accounts.hasMoreElements() && crit )
				{
					String key = ( String )accounts.nextElement();
					Vector emails = entry.emails.get( key );
					int len = emails.size();
					
					// One address already in the list rejects the whole entry.
					for( int n = 0; n < len && crit; n++ )
						crit = isUnique( contactList, ( String )emails.elementAt( n ) );
				}
				
				if( crit )
					contactList.addElement( entry );
			}
		}
		
		return contactList;
	}
	
	
	/** Creates a store request for a contact and sends it
	 * @param kind - entry kind (4 or 8)
	 * @param weight - field flags of the request
	 * @param contact - contact data
	 * 
	 * @return - false if there is no account, contact is null or kind is unknown
	 */
	public final boolean storeEntry( short kind, short weight, Contact2 contact )
	{
		if( !hasAccountKey() || contact == null )
			return false;
		
		if( kind != 4 && kind != 8 )
			return false;
		
		String assoc = getAccountKey();

		// work on a copy of the contact
		Contact2 entry = new Contact2( contact );

		ContactRequest req = new ContactRequest( ( short )25 );
		
		req.serial = SyncManager.getInstance().getStore().indexOfAccount( assoc );
		req.name = assoc;
		req.sequenceNo = itemCount;
		req.title = "";
		req.address = "";
		req.kind2 = kind;
		req.fieldFlags = weight;
		req.account = entry;

		// Kind 4 comes back to this listener as a count-3 store, which dispatch sends to the
		// ResultHandler.
		if( kind == 4 )
		{
			Envelope req2 = Envelope.ofValueWithMode( itemCount, 401, 3, req );
			NavigationController.getInstance().postEvent( req2 );
			return true;
		}
		else if( kind == 8 )
		{
			// Kind 8 is addressed to the communication manager's listener unless requestIfAbsent
			// already queued a resolve request holding it as parent; true is returned either way.
			if( !requestIfAbsent( req ) )
			{
				Envelope req2 = Envelope.ofValueWithMode(
					NavigationController.getInstance().getListenerId(
						"COMMUNICATION_MANAGER_ID" ),
						401, 3, req );
				NavigationController.getInstance().postEvent( req2 );
			}
			
			return true;
		}
		
		return false;
	}


	/** Creates an update request for a contact and sends it
	 * @param kind - entry kind (4 or 8)
	 * @param weight - field flags of the request
	 * @param targetId - id of the contact
	 * @param contact - contact data
	 * 
	 * @return - false if there is no account, contact or targetId is null or kind is unknown
	 */
	public final boolean updateEntry( short kind, short weight,
		String targetId, Contact2 contact )
	{
		if( !hasAccountKey() || contact == null || targetId == null )
			return false;
		
		if( kind != 4 && kind != 8 )
			return false;
		
		String assoc = getAccountKey();

		// work on a copy of the contact
		Contact2 entry = new Contact2( contact );

		ContactRequest req = new ContactRequest( ( short )26 );
		
		req.serial = SyncManager.getInstance().getStore().indexOfAccount( assoc );
		req.name = assoc;
		req.sequenceNo = itemCount;
		req.title = "";
		req.address = "";
		req.kind2 = kind;
		req.fieldFlags = weight;
		// targetId goes in label, the field findEntry is given as key.
		req.label = targetId;
		req.account = entry;

		if( kind == 4 )
		{
			// Count-4 update back to this listener; dispatch sends it out with fieldFlags through
			// dispatchEntryFlags.
			Envelope req2 = Envelope.ofValueWithMode( itemCount, 401, 4, req );
			NavigationController.getInstance().postEvent( req2 );
			return true;
		}
		else if( kind == 8 )
		{
			if( !requestIfAbsent( req ) )
				CommunicationManager.getInstance().enqueue( true, false, req.serial, req );
			
			return true;
		}

		return false;
	}


	/** Finds a contact by key in the cache or requests it
	 * 
	 * @param kind - entry kind (4 or 8)
	 * @param targetId - contact key
	 * 
	 * @return the cached contact, or null if it has to be requested
	 */
	public final Contact2 findEntryByKey( short kind, String targetId, short limit )
	{
		if( !hasAccountKey() )
			return null;
		
		if( kind != 4 && kind != 8 )
			return null;
		
		String assoc = getAccountKey();
		ContactRequest req = new ContactRequest( ( short )27 );
		
		req.serial = SyncManager.getInstance().getStore().indexOfAccount( assoc );
		req.name = assoc;
		req.sequenceNo = itemCount;
		req.title = "";
		req.address = "";
		req.kind2 = kind;
		req.label = targetId;

		// The cache is searched first; req.account keeps the entry found even when the result
		// below becomes null.
		Contact2 entry = findEntry( kind, assoc, targetId );
		req.account = entry;
		
		if( kind == 8 )
		{
			// For kind 8 only a starred cached entry is returned; otherwise the lookup goes to the
			// CommunicationManager and nothing is posted here.
			if( entry == null || !entry.starred )
			{
				entry = null;
				
				if( !requestIfAbsent( req ) )
					CommunicationManager.getInstance().enqueue( true, true, req.serial, req );
			}
		}
		else
		{
			// A missing entry of another kind triggers a load of the whole list with filter 0,
			// ordered by name ascending, capped at 250; an unstarred entry is not returned.
			if( entry == null )
				loadEntries( kind, ( short )0, ( short )1, true, 250 );
			else if( !entry.starred )
				entry = null;
		}
		
		if( entry == null )
		{
			// The count-5 request comes back to dispatch, which checks the cache again then.
			if( kind != 8 )
			{
				Envelope req2 = Envelope.ofValueWithMode( itemCount, 401, 5, req );
				NavigationController.getInstance().postEvent( req2 );
			}
		}
		else
		{
			// A usable cached entry is reported at once with 415 under count 5.
			Envelope req2 = Envelope.ofValueWithMode( -1, 415, 5, req );
			NavigationController.getInstance().postEvent( req2 );
		}
		
		return entry;
	}

	/**
	 * Stamps a request before it leaves through requestIfAbsent: parentId gets flags, and
	 * sessionState gets the count this class posts that type code under (24 search 6, 25 store 3,
	 * 26 update 4, 27 lookup 5), while 28 gets 2, the count under which dispatch reads a resolve
	 * reply's parent. Other type codes keep their sessionState.
	 */
	private void applyStatus( ClientRequest req )
	{
		req.parentId = flags;
		
		switch( req.typeCode )
		{
		case 24:
			req.sessionState = 6;
		break;
		
		case 25:
			req.sessionState = 3;
		return;
		
		case 26:
			req.sessionState = 4;
		return;
		
		case 27:
			req.sessionState = 5;
		return;
		
		case 28:
			req.sessionState = 2;
		return;
		
		default:
		break;
		}
	}

	// sends a resolve request first when no entries are known for the account
	private boolean requestIfAbsent( ClientRequest entry )
	{
		// Returns true when the caller must not send entry itself, because entry became the parent
		// of a type-28 request carrying getEntries for the account. Without an account key nothing
		// is sent, yet true is still returned.
		boolean op = false;
		applyStatus( entry );
		
		// entriesByName must hold a Vector for entry.name; only an empty one triggers the resolve
		// request.
		Vector groups = ( Vector )entriesByName.get( entry.name ); 
		
		if( groups.size() <= 0 )
		{
			if( hasAccountKey() )
			{
				String assoc = getAccountKey();
				ContactRequest req = new ContactRequest( ( short )28 );
				
				req.serial = SyncManager.getInstance().getStore().indexOfAccount( assoc );
				req.name = assoc;
				req.sequenceNo = itemCount;
				req.parent = entry;
				req.title = "";
				req.address = "";
				req.groups = getEntries( assoc );

				applyStatus( req );

				CommunicationManager.getInstance().enqueue( true, true, req.serial, req );
			}
			
			op = true;
		}
		
		return op;
	}
	
	
	/**
	 * Rebuilds filters from the header senders in the index store's message cursor: one contact
	 * per new non-empty fromAddress, defaultType 1, kept when isComplete passes for req.weight, at
	 * most req.rank kept. The list is then ordered like getEntriesFor, given to the request,
	 * marked ready with filterCount 2 and announced with 415 under count 1.
	 */
	private boolean loadContacts( ClientRequest entry2 )
	{
		int n = 0;
		ContactRequest req = ( ContactRequest )entry2;
		filters.removeAllElements();
		ValueTree mapping = new ValueTree();
		String key = Contact2.ACCOUNT_TYPES[ 2 ];
		CacheCursor cur = SyncManager.getInstance().getIndexStore().getMessageCursor( ( short )0, 0, false );
		
		// With no cursor the list stays empty but is still published as ready.
		if( cur != null )
		{
			boolean done = !cur.hasNext();
			
			while( !done )
			{
				HeaderInfo header = ( HeaderInfo )cur.current();
				
				// header.fromAddress supplies the address and header.fromName the name. Addresses already
				// collected are skipped, and after rank contacts the cursor is still walked to its
				// end.
				if( header != null &&
					StringUtils.isNonEmpty( header.fromAddress ) &&
						isUnique( filters, header.fromAddress ) &&
							n < req.rank )
				{
					Contact2 contact = new Contact2( key, null );
					contact.starred = true;
					contact.defaultType = 1;
					contact.name += header.fromName;
					contact.emails.add( key, header.fromAddress );
					 
					if( isComplete( contact, req.weight ) )
					{
						filters.addElement( contact );
						n++;
					}
				}
				
				done = ( cur.moveNext() == null );
			}
		}

		for( n = 0; n < filters.size(); n++ )
		{
			Contact2 entry = ( Contact2 )filters.elementAt( n ); 
		
			if( req.limit == 2 )
				mapping.put( new Integer( entry.defaultType ), entry );
			else if( req.limit == 1 )
				mapping.put( entry.name, entry );
		}
	
		// A null from values() becomes an empty array, so neither walk below runs.
		Object[] values = mapping.values() != null ? mapping.values() : new Object[ 0 ];
		int some = 0;
		int unit = 1;
		int start = 0;
	
		if( req.verified )
		{
			start = 0;
			some = values.length - 1;
			unit = 1;
		}
		else
		{
			some = 0;
			start = values.length - 1;
			unit = -1;
		}
	
		// filters is emptied only after its contents went into the tree, then refilled in walk
		// order.
		filters.removeAllElements();
	
		for( int i = start; ( req.verified && i <= some ) || ( !req.verified && i >= some ); i += unit )
			filters.addElement( values[ i ] );
		
		req.attachments2 = filters;
		filterCount = 2;
		Envelope req2 = Envelope.ofValueWithMode( -1, 415, 1, entry2 );
		NavigationController.getInstance().postEvent( req2 );
	
		return true;
	}
	
	
	/**
	 * Searches drafts for the request's words and publishes the matches as a fresh rules Vector
	 * with 422 under count 6; no state counter changes. Bit 8 of upperBound compares every
	 * address, bit 4 the last, first and full name, each through verify with lowerLimit. Hits on
	 * different words add up: with closed true, an address hit on the first word and a name hit on
	 * the second accept the contact.
	 */
	private boolean filterByFields( ClientRequest entry2 )
	{
		ContactRequest req = ( ContactRequest )entry2;

		rules = new Vector();
		
		for( int i = 0; i < drafts.size(); i++ )
		{
			Contact2 contact = ( Contact2 )drafts.elementAt( i );
			boolean byEmail = false;
			boolean byName = false;
			
			// The word loop ends once both kinds of hit are found.
			for( short k = 0; k < req.recipients.size() && ( !byEmail || !byName ); k++ )
			{
				String email = ( String )req.recipients.elementAt( k );
				
				if( ( req.upperBound & 8 ) == 8 )
				{
					Enumeration lst = contact.emails.keys();
					
					while( lst.hasMoreElements() && !byEmail )
					{
						String key = ( String )lst.nextElement();
						Vector set = ( Vector )contact.emails.get( key );
						int len1 = set.size();
					
						for( int n = 0; n < len1; n++ )
						{
							String onit = ( String )set.elementAt( n );
							
							if( verify( onit, email, req.lowerLimit ) )
							{
								byEmail = true;
								
								break;
							}
						}
					}
				}
				
				if( ( req.upperBound & 4 ) == 4 )
				{
					if(
						verify( contact.lastName, email, req.lowerLimit ) ||
							verify( contact.firstName, email, req.lowerLimit ) ||
							verify( contact.name, email, req.lowerLimit ) 
					)
						byName = true;
				}
	
				// The test runs after each word, so an open search accepts on the first hit, and
				// the break keeps a contact from being added twice.
				if( ( byEmail && byName && req.closed ) || ( ( byEmail || byName ) && !req.closed ) )
				{
					rules.addElement( contact );
					break;
				}
			}
		}
		
		req.attachments2 = rules;
		Envelope req2 = Envelope.ofValueWithMode( -1, 422, 6, req );
		NavigationController.getInstance().postEvent( req2 );
		
		return true;
	}

	
	/**
	 * Drops drafts failing isComplete for req.weight, orders the rest by name or defaultType in
	 * the direction verified sets, and publishes them with 415 under count 1; draftCount 2 marks
	 * drafts ready and ruleCount records the filter that loadEntries compares later calls against.
	 */
	private boolean sortHistory( ClientRequest entry2 )
	{
		ContactRequest req = ( ContactRequest )entry2;
		ValueTree mapping = new ValueTree();
		
		for( int n = 0; n < drafts.size(); n++ )
		{
			Contact2 contact = ( Contact2 )drafts.elementAt( n );
			
			if( isComplete( contact, req.weight ) )
			{
				if( req.limit == 2 )
					mapping.put( new Integer( contact.defaultType ), contact );
				else if( req.limit == 1 )
					mapping.put( contact.name, contact );
			}
			else
			{
				drafts.removeElementAt( n );
				// Stepping back after a removal re-examines the element that shifted into index n.
				n--;
			}
		}

		Object[] values = null;
		drafts.removeAllElements();
		
		if( ( values = mapping.values() ) != null )
		{
			int unit = 0;
			int some = 0;
			int start = 0;
		
			if( req.verified )
			{
				start = 0;
				some = values.length - 1;
				unit = 1;
			}
			else
			{
				some = 0;
				start = values.length - 1;
				unit = -1;
			}
		
			for( int i = start; ( req.verified && i <= some ) || ( !req.verified && i >= some ); i += unit )
			{
				Contact2 item = ( Contact2 )values[ i ];
				drafts.addElement( item );
			}
		}
		
		req.attachments2 = drafts;
		draftCount = 2;
		ruleCount = req.weight;
		Envelope req2 = Envelope.ofValueWithMode( -1, 415, 1, entry2 );
		NavigationController.getInstance().postEvent( req2 );
		
		return true;
	}
	
	
	/**
	 * Orders messages through a ValueTree keyed by name or defaultType, adds the walked values to
	 * messages and posts messages as the result with 415 under count 1; messageCount is left as it
	 * is.
	 */
	private boolean sortFavorites( ClientRequest entry2 )
	{
		Object values = null;
		ContactRequest req = ( ContactRequest )entry2;
		ValueTree mapping = new ValueTree();
		
		for( int n = 0; n < messages.size(); n++ )
		{
			Contact2 contact = ( Contact2 )messages.elementAt( n );
			
			if( req.limit == 2 )
				mapping.put( new Integer( contact.defaultType ), contact );
			else if( req.limit == 1 )
				mapping.put( contact.name, contact );
		}
	
		values = mapping.values();
		int start = 0 ;
		int some = 0;
		int unit = 0;
		
		if( req.verified )
		{
			start = 0;
			some = (( Object[] )values).length - 1;
			unit = 1;
		}
		else
		{
			some = 0;
			start = (( Object[] )values).length - 1;
			unit = -1;
		}
		
		for( int i = start; ( req.verified && i <= some ) || ( !req.verified && i >= some ); i += unit )
		{
			Contact2 item = ( Contact2 )(( Object[] )values)[ i ];
			messages.addElement( item );
		}
		
		req.attachments2 = messages;
	
		Envelope req2 = Envelope.ofValueWithMode( -1, 415, 1, entry2 );
		NavigationController.getInstance().postEvent( req2 );
		
		return true;
	}


	/**
	 * Scans one list chosen by lowerBound (1 folders, 2 filters, 4 drafts, 8 messages) and appends
	 * to req.attachments2 a copy of each contact that matches the words as in filterByFields and
	 * passes isComplete. Copies from messages get sortOrder 8, all others 4.
	 */
	private boolean collectMatches( ClientRequest entry2 )
	{
		ContactRequest req = ( ContactRequest )entry2;
		Vector srcValues = null; 
		boolean deep = ( req.typeCode == 24 );
		int n = 0;
		Vector toBeStored = req.attachments2;
		Contact2 contact = null, entry = null;
	 	int len = 0;
		int origin = 4;
		
		if( req.lowerBound == 1 )
		{
			srcValues = folders;
			len = folders.size();
		}
		else if( req.lowerBound == 2 )
		{
			srcValues = filters;
			len  = filters.size();
		}
		else if( req.lowerBound == 8 )
		{
			srcValues = messages;
			len  = messages.size();
			origin = 8;
		}
		else if( req.lowerBound == 4 )
		{
			srcValues = drafts;
			len  = drafts.size();
		}

		for( n = 0; n < len; n++ )
		{ 
			contact = ( Contact2 )srcValues.elementAt( n );
			boolean byEmail = false, byName = false;
			// splitFullName is called on the cached contact itself before its name fields are
			// compared.
			contact.splitFullName();

			for( short k = 0; k < req.recipients.size() && ( !byEmail || !byName ); k++ )
			{
				if( ( req.upperBound & 8 ) == 8 )
				{
					String email = ( String )req.recipients.elementAt( k );
					
					Enumeration lst = contact.emails.keys();
					
					while( lst.hasMoreElements() && !byEmail )
					{
						String key2 = ( String )lst.nextElement();
						Vector set = ( Vector )contact.emails.get( key2 );
						int len1 = set.size();
						
						for( int m = 0; m < len1; m++ )
						{
							String onit = ( String )set.elementAt( m );
							
							if( verify( onit, email, req.lowerLimit ) )
							{
								byEmail = true;
								break;
							}
						}
					}
				}
				
				if( ( req.upperBound & 4 ) == 4 )
				{
					String email = ( String )req.recipients.elementAt( k );
					
					if(
						verify( contact.lastName, email, req.lowerLimit ) ||
						verify( contact.firstName, email, req.lowerLimit ) ||
						verify( contact.name, email, req.lowerLimit )
					)
						byName = true;
				}
			}

			if(
				( byEmail && byName && req.closed ) ||
				( ( byEmail || byName ) && !req.closed ) 
			)
			{
				if( isComplete( contact, req.weight ) )
				{
					entry = new Contact2( contact );
					entry.sortOrder = ( short )origin;
					toBeStored.addElement( entry );
					
					// The cap counts all of attachments2, including earlier passes of a deep
					// search, and the test follows the add, so a pass starting at or above rank
					// still adds its first match.
					if( toBeStored.size() >= req.rank )
						break;
				}
			}
		}
		
		// A deep search reposts the same request with 421 under count 6 to its sequenceNo after
		// each pass, so dispatch runs the next list, and ends with 415 to -1 after messages; other
		// searches end with 415 to their sequenceNo.
		if( deep )
		{
			if( req.lowerBound == 1 )
			{
				// searched folders, go for filters next
				req.lowerBound = 2;
				req.status = 200;
				Envelope req2 = Envelope.ofValueWithMode( req.sequenceNo, 421, 6, entry2 );
				NavigationController.getInstance().postEvent( req2 );
			}
			else if( req.lowerBound == 2 )
			{
				// searched filters, go for drafts next
				req.lowerBound = 4; 
				req.status = 200;
				Envelope req2 = Envelope.ofValueWithMode( req.sequenceNo, 421, 6, entry2 );
				NavigationController.getInstance().postEvent( req2 );
			}
			else if( req.lowerBound == 4 )
			{
				// searched drafts, go for messages next
				req.lowerBound = 8; 
				req.status = 200;
				Envelope req2 = Envelope.ofValueWithMode( req.sequenceNo, 421, 6, entry2 );
				NavigationController.getInstance().postEvent( req2 );
			}
			else if( req.lowerBound == 8 )
			{
				// all sources searched
				req.status = 200;
				Envelope req2 = Envelope.ofValueWithMode( -1, 415, 6, entry2 );
				NavigationController.getInstance().postEvent( req2 );
			}
		}
		else
		{
			req.status = 200;
			Envelope req2 = Envelope.ofValueWithMode( req.sequenceNo, 415, 6, entry2 );
			NavigationController.getInstance().postEvent( req2 );
		}
		
		return true;
	}


	/**
	 * On a 415 reply under count 6, drops contacts failing isComplete from the request's list,
	 * copies the rest into messages, sets messageCount 2 and points the request at messages; any
	 * other type sets messageCount 0. A null or non-ContactRequest payload is left alone, and the
	 * result is always false, which dispatch ignores.
	 */
	private boolean handleLoaded( ClientRequest entry2, Envelope envelope )
	{
		if( entry2 == null )
			return false;
		
		if( !( entry2 instanceof ContactRequest ) )
			return false;
	
		ContactRequest req = ( ContactRequest )entry2;
		Vector contactList = req.attachments2;
		int n = 0;
		Contact2 contact = null;

		if( envelope.type == 415 )
		{
			for( n = 0; n < contactList.size(); n++ )
			{
				contact = ( Contact2 )contactList.elementAt( n );
				contact.splitFullName();
		
				if( !isComplete( contact, req.weight ) )
				{
					contactList.removeElementAt( n );
					n--;
				}
			}

			messages.removeAllElements();
			
			for( n = 0; n < contactList.size(); n++ )
			{
				contact = ( Contact2 )contactList.elementAt( n );
				messages.addElement( contact );
			}
			
			messageCount = 2;
			req.attachments2 = messages;
		}
		else
			messageCount = 0;
		
		return false;
	}
	

	/**
	 * flag 1 gives 415 and any other value 416, posted under count 3 with no payload.
	 */
	public final void notifyEnabled( int flag )
	{
		int action = ( flag == 1 ? 415 : 416 );
		Envelope env = Envelope.ofValueWithMode( -1, action, 3, null );
		NavigationController.getInstance().postEvent( env );
	}

	/**
	 * flag 1 gives 415, 0 gives 416 and any other value type 0; the payload is lastEvent, the
	 * command last sent to the ResultHandler.
	 */
	public final void notifyMode( int flag )
	{
		int action = ( flag == 1 ? 415 :
			( flag == 0 ? 416 : 0 ) );
		Envelope env = Envelope.ofValueWithMode( -1, action, 4, lastEvent );
		NavigationController.getInstance().postEvent( env );
	}

	/**
	 * Takes the ResultHandler's answer to the search dispatchRequest sent: total 1 or 2 makes list
	 * both the new drafts and pending2's result, 2 also sets pending2.hidden, and the request is
	 * posted with 422 under count 6. Other totals are ignored, and pending2 must already be set.
	 */
	public final void applyResults( Vector list, int total )
	{
		if( total == 1 || total == 2 )
		{
			pending2.attachments2 = list;
			drafts = list;

			if( total == 2 )
				pending2.hidden = true;
			
			pending2.attachments2 = drafts;
			Envelope req2 = Envelope.ofValueWithMode( -1, 422, 6, pending2 );
			NavigationController.getInstance().postEvent( req2 );
		}
	}

	
	/**
	 * Marks the contact starred and posts it as a kind-4 lookup result, 415 under count 5, the
	 * same envelope dispatch and findEntryByKey post for a usable entry.
	 */
	public final void postNotFound( Contact2 contact )
	{
		contact.starred = true;
		String assoc = getAccountKey();
		ContactRequest req = new ContactRequest( ( short )27 );
		
		req.serial = SyncManager.getInstance().getStore().indexOfAccount( assoc );
		req.name = assoc;
		req.sequenceNo = itemCount;
		req.title = "";
		req.address = "";
		req.kind2 = 4;
		req.label = contact.id;
		req.account = contact;
		
		Envelope req2 = Envelope.ofValueWithMode( -1, 415, 5, req );
		NavigationController.getInstance().postEvent( req2 );
	}
	
	
	/**
	 * Returns CommunicationManager.matches for a non-null source and false for null. Each call
	 * also resets one awaited state: messageCount 1 with displayName, or else draftCount 1 with
	 * address.
	 */
	public final boolean isValid( Object src )
	{
		boolean valid = false;
		
		if( src != null )
			valid = CommunicationManager.getInstance().matches( src );
		
		if( messageCount == 1 )
		{
			messageCount = 0;
			displayName = "";
		}
		else if( draftCount == 1 )
		{
			draftCount = 0;
			address = "";
		}
		
		return valid;
	}


	/**
	 * Sends a search to the ResultHandler as action 3. This object becomes the handler before
	 * setOptions runs; when no service is registered nothing is sent and no reply follows, though
	 * lastEvent is already set.
	 */
	private void dispatchRequest( AddressBookLogic agent,
		short fields, 
		Vector recipients, short rank, boolean autocomplete,
		short weight, int limit )
	{
		ActionCommand cmd = new ActionCommand();
		
		cmd.action = 3;
		cmd.searchFields = fields;
		cmd.arguments = recipients;
		cmd.matchMode = rank;
		cmd.resultFields = weight;
		cmd.maxResults = limit;
		lastEvent = cmd;

		ResultHandler obj = null;
		obj = ( ResultHandler )ServiceRegistry.getService(
			listenerClass == null ? ( listenerClass =
				loadClass( "email40.app.callback.ResultHandler" ) ) :
					listenerClass );
		
		if( obj != null )
		{
			obj.setHandler( agent );
			
			try
			{
				obj.setOptions( cmd );
			}
			catch( Exception e )
			{
				// failures are ignored
			}
		}
	}

	/**
	 * Same pattern with action 4, carrying the contact to store.
	 */
	private void dispatchEntry( AddressBookLogic agent,	Contact2 contact )
	{
		ActionCommand cmd = new ActionCommand();
		
		cmd.action = 4;
		cmd.contact = contact;
		lastEvent = cmd;

		ResultHandler obj = null;
		obj = ( ResultHandler )ServiceRegistry.getService(
			listenerClass == null ? ( listenerClass =
				loadClass( "email40.app.callback.ResultHandler" ) ) :
					listenerClass );

		if( obj != null )
		{
			obj.setHandler( agent );
			
			try
			{
				obj.setOptions( cmd );
			}
			catch( Exception e )
			{
				// failures are ignored
			}
		}
	}

	/**
	 * Same pattern with action 1, carrying the contact to fetch.
	 */
	private void dispatchSingle( AddressBookLogic agent, Contact2 contact )
	{
		ActionCommand cmd = new ActionCommand();
		
		cmd.action = 1;
		cmd.contact = contact;
		lastEvent = cmd;

		ResultHandler obj = null;
		obj = ( ResultHandler )ServiceRegistry.getService(
			listenerClass == null ? ( listenerClass =
				loadClass( "email40.app.callback.ResultHandler" ) ) :
					listenerClass );

		if( obj != null )
		{
			obj.setHandler( agent );
			
			try
			{
				obj.setOptions( cmd );
			}
			catch( Exception e )
			{
				// failures are ignored
			}
		}
	}

	/**
	 * Same pattern with action 2, carrying the contact and the two flags taken from the field
	 * bits.
	 */
	private void dispatchEntryFlags( AddressBookLogic agent,
		Contact2 entry, short fields )
	{
		ActionCommand cmd = new ActionCommand();
		
		cmd.action = 2;
		cmd.contact = entry;
		// Bit 8 selects the e-mail addresses and bit 0x10 the phone numbers, so fields 24 sets both.
		cmd.updateEmails = ( fields & 8 ) != 0;
		cmd.updatePhones = ( fields & 0x10 ) != 0;
		lastEvent = cmd;

		ResultHandler obj = null;
		obj = ( ResultHandler )ServiceRegistry.getService(
			listenerClass == null ? ( listenerClass =
				loadClass( "email40.app.callback.ResultHandler" ) ) :
					listenerClass );
		
		if( obj != null )
		{
			obj.setHandler( agent );
			
			try
			{
				obj.setOptions( cmd );
			}
			catch( Exception e )
			{
				// failures are ignored
			}
		}
	}

	/**
	 * Only a request that isComplete does not accept gets status 200, so a completed request keeps
	 * its status.
	 */
	private static void finishRequest( ClientRequest req )
	{
		if( !req.isComplete() )
			req.status = 200;
	}

	/**
	 * A missing class becomes the unchecked NoClassDefFoundError, so the calling dispatch helper
	 * fails instead of looking up a null class.
	 */
	private static Class loadClass( String classRef )
	{
		try
		{
			return Class.forName( classRef );
		}
		catch( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
