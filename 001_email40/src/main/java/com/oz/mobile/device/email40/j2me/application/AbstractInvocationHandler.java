/*
 * Receives content-handler invocations (the javax.microedition.content API) addressed to this
 * application and turns them into navigation events, and can also send a login invocation to
 * another registered handler. startListening must run first: it fetches the ContentHandlerServer
 * for the registered ContactObserver's id and makes this object its listener.
 * invocationRequestNotify then passes each request to handleInvocation, which reads the
 * invocation's type, URL and arguments, finishes the invocation and posts an Envelope to the
 * NavigationController listener "OZI_APPCONTROLLERINTF_ID". Passwords travel encrypted:
 * handleInvocation and sendLoginInvocation both derive their key from SECRET_KEY through
 * reverseHalves and hex decoding, one to decrypt and the other to encrypt.
 */
package com.oz.mobile.device.email40.j2me.application;

import email40.app.account3.AccountInfo;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.config.AccountDescriptor;
import email40.app.contacts.ContactObserver;
import email40.app.logging.LogHandler;
import email40.app.html.BaseController;
import email40.app.mail.MailUtil;
import email40.app.message.Envelope;
import email40.app.message.NavigationController;
import email40.app.registry.ServiceRegistry;
import email40.app.util.Crypto;
import email40.app.util.StringUtils;

import java.util.Hashtable;

import javax.microedition.content.ContentHandler;
import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.content.ResponseListener;

/**
 * Subclasses share the handlerServer field with startListening, stopListening and
 * handleInvocation, so one handler server is in play for the whole instance.
 */
public abstract class AbstractInvocationHandler extends BaseController
                                     implements RequestListener, ResponseListener {
    // Hex-encoded key material (placeholder value)
    private static final byte[] SECRET_KEY = {'0', '0', '0', '0', '0', '0', '0', '0'};
    /**
     * Set only by a successful startListening. handleInvocation calls finish on it, so requests
     * are expected only after that call.
     */
    private ContentHandlerServer handlerServer;
    public boolean enabled = true;
    
    /**
     * getRequest(false) does not block and may return null when nothing is queued.
     * handleInvocation treats null as nothing to do and returns false.
     */
    public void invocationRequestNotify(ContentHandlerServer arg0) {
        Invocation request = null;
        request = arg0.getRequest(false);
        handleInvocation(request);
    }
    public void invocationResponseNotify(Registry arg0) {
        Invocation response = null;
        response = arg0.getResponse(false);
        if(response != null){
        int status = response.getStatus();
        }
    }
    /**
     * Returns true only for a debug-type invocation whose LogHandler accepted the arguments and
     * ran. Every other branch returns false, including the login branches that post events.
     */
    public boolean handleInvocation(Invocation aInvoc) {
        boolean res = false;
        if(aInvoc != null){
        // Each invocation field that fails StringUtils.isValid is left as an empty string. This
        // means the type comparisons below work on a string value rather than the raw getter
        // result.
        String invokingAppName = "";
        if (StringUtils.isValid(aInvoc.getInvokingAppName()))
        {
        	invokingAppName = aInvoc.getInvokingAppName();
        }
        
        String invokingAuthority = "";
        if(StringUtils.isValid(aInvoc.getInvokingAuthority()))
        {
        	invokingAuthority = aInvoc.getInvokingAuthority();
        }
        
        String invokingID = "";
        if(StringUtils.isValid(aInvoc.getInvokingID())){
        	invokingID = aInvoc.getInvokingID();   
        }
        
        String type = "";
        if (StringUtils.isValid(aInvoc.getType()))
        {
        	type = aInvoc.getType();
        }
        
        String url = "";
        if (StringUtils.isValid(aInvoc.getURL()))
        {
        	url = aInvoc.getURL();
        }
        
        // getArgs yields a zero-length array when the invocation carries no arguments. Such an
        // invocation, unless it matches one of the two types, falls through all three branches.
        String[] args = aInvoc.getArgs();
        // Three kinds of request are told apart: the debug MIME type, the mail MIME type with
        // credentials in its URL, and any other request with at least three args. The last kind is
        // read as user id, encrypted password and server host name.
        if (type.equals("application/x-nms-debug"))
        {
        	final Invocation invocation = aInvoc;
            LogHandler logHandler = new LogHandler(false);
            // When the first LogHandler is not ready a second one is made, and its readiness is
            // not checked again.
            if(logHandler.isReady() == false)
            {
                logHandler = new LogHandler(false);
            }
            boolean success = false;
            // success stays false when accepts rejects the arguments, so a rejected debug request
            // is also finished as CANCELLED.
            if (logHandler.accepts(invocation.getArgs()) == true){
            	if(logHandler.canHandle())
            	{
            		logHandler.execute();
            		logHandler.close();
                    success = true;
            	}
            	else
            	{
                    success = false;
            	}
            }  
            res = success;
            if (success) 
            {
                // The OK finish and event 461 are sent only after the log handler has executed and
                // been closed.
                handlerServer.finish(aInvoc,
                        Invocation.OK);
                final Envelope envelope = Envelope.ofValueWithMode(NavigationController.getInstance().
	            		 getListenerId("OZI_APPCONTROLLERINTF_ID"), 461, 0, new Object() );
	        	NavigationController.getInstance().postEvent(envelope);
            } else 
            {
                // A cancelled debug request notifies the ContactObserver instead of posting an
                // event.
                handlerServer.finish(aInvoc,
                        Invocation.CANCELLED);
                ((ContactObserver)ServiceRegistry.getService(ContactObserver.class)).onChanged();
            }
        }
        
        else if(type.compareTo("application/x-ozemail") == 0 )
        {
        	String username = "";
        	String password = "";
            // Credentials come from the u= and p= parameters of the invocation URL. They are
            // posted with event 460 as a two-element array {username, password}, after the
            // invocation is finished.
            username = MailUtil.extractParam(url, "u=");
            password = MailUtil.extractParam(url, "p=");
            handlerServer.finish(aInvoc,
            Invocation.OK);
            final Envelope envelope = Envelope.ofValueWithMode(NavigationController.getInstance().
            		getListenerId("OZI_APPCONTROLLERINTF_ID"), 460, 0, new String[] {username, password} );
            NavigationController.getInstance().postEvent(envelope);
        }
        else if (args.length >= 3 ) {
            	String userid = "";
            	if (StringUtils.isValid(args[0]) == true)
            	{
            		userid = args[0];
            	} else
            	{
            		userid = "";
            	}
            	String password = "";
            	// The key is copied because reverseHalves swaps bytes in place. Working on
            	// SECRET_KEY itself would leave it altered for the next caller, and the two ends
            	// would no longer derive the same key.
            	byte[] keyBytes = new byte[SECRET_KEY.length];
            	System.arraycopy(SECRET_KEY, 0, keyBytes, 0, SECRET_KEY.length);
            	byte[] reverseKeyBytes = reverseHalves(keyBytes);
            	String decodeData = new String(reverseKeyBytes);
            	// The reordered bytes are read as a hex string and decoded into the raw key bytes
            	// passed to Crypto.
            	byte[] decode = StringUtils.decodeHex(decodeData.trim()); 
            	byte[] tempData = null;
            	if (StringUtils.isValid(args[1]) == true)
            	{
            		// A null result from decryption gives a password built from zero bytes, so the
            		// request still goes ahead.
            		tempData = Crypto.decryptWithKey(decode, StringUtils.toBytes(args[1]));
            		password =  (tempData != null) ? StringUtils.toStringValue(tempData) : StringUtils.toStringValue("".getBytes());
            	} else
            	{
            		password = "";
            	}
            	String serverhostname = "";
            	if (StringUtils.isValid(args[2]) == true)
            	{
            		serverhostname = args[2];
            	} else
            	{
            		serverhostname = "";
            	}
                // The invocation is finished OK before the credentials are posted, whether or not
                // the MIDlet reference is set.
                handlerServer.finish(aInvoc,
                        Invocation.OK);
                final Hashtable args1 = new Hashtable();
                if (userid != null && serverhostname != null) {
                    args1.put("interapp-userid", userid);
                    args1.put("interapp-password",
                        password);
                    args1.put("interapp-provider-id",
                        serverhostname);
                    
                    try
                    {
		                // Event 459 carrying the Hashtable is posted only when
		                // BaseController.midlet exists. Exceptions while posting are swallowed, so
		                // the already-finished invocation is unaffected.
		                if (BaseController.midlet != null)
		                {
		                    final Envelope envelope = Envelope.ofValueWithMode(NavigationController.getInstance().
		                    		getListenerId("OZI_APPCONTROLLERINTF_ID"), 459, 0,  args1);
		                	NavigationController.getInstance().postEvent(envelope);
		                }
                    } 
                    catch (Exception ex) { ; }
                }
            }
        // Any invocation still WAITING or HOLD at this point, such as one matching none of the
        // branches, is finished OK so the invoking application is not left waiting.
        if (aInvoc.getStatus() == Invocation.WAITING ||
                aInvoc.getStatus() == Invocation.HOLD) {
            handlerServer.finish(aInvoc,
                    Invocation.OK);
        }
        }
        return res;

    }
    /**
     * Builds a request for the chat login handler, found by exact id, only if that handler is
     * registered. args holds the user id, the password encrypted with the shared derived key, and
     * the account token. It is invoked only when both the user id and the token pass isValid. On
     * success the ContactObserver is notified; a false result or an exception refreshes the active
     * controller instead.
     */
    public static void sendLoginInvocation() {
        ContactObserver obs = (ContactObserver)ServiceRegistry.getService(ContactObserver.class);
        Registry registry = Registry.getRegistry(obs.getId());
        ContentHandler imServer = null;
        try{
            imServer = Registry.getServer(obs.getId());
        }catch(ContentHandlerException e) {
            imServer = null;
        }
        ContentHandler loginHandler = null;
        if((loginHandler = registry.forID("com.oz.mobile.chat.login", true)) != null) {
            String sender = loginHandler.getAuthority();
            String reciever = (imServer != null) ? imServer.getAuthority() : null;
            Invocation invoc=new Invocation(null,null,loginHandler.getID(), false, null);
            String[] args = new String[3];
            String uid = "";
            SyncManager settings = SyncManager.getInstance();
            AccountDescriptor acc = (AccountDescriptor)MailStore.getInstance().findItemById(settings.getServerName());
            AccountInfo mailbox = settings.getStore().findAccountByName(settings.getAccountName());
            uid = mailbox.userId;
            // The mailbox user id is replaced by the email address only when the account
            // descriptor has a valid domain and the address itself is valid.
            if (StringUtils.isValid(acc.domain) == true)
            {
            	uid = StringUtils.isValid(mailbox.emailAddr) ? mailbox.emailAddr : uid;
            }
            args[0] = uid;
            byte[] keyBytes = new byte[SECRET_KEY.length];
            System.arraycopy(SECRET_KEY, 0, keyBytes, 0, SECRET_KEY.length);
            byte[] reverseKeyBytes = reverseHalves(keyBytes);
            String decodeData = new String(reverseKeyBytes);
            byte[] decode = StringUtils.decodeHex(decodeData.trim()); 
            byte[] tempData1;
            // Only shareable accounts send the stored password, which is held hex-encoded and
            // decoded before encryption. Other accounts send an encryption of the decoded empty
            // string.
            if (acc.shareable == true)
            {
                tempData1 = Crypto.encryptWithKey(decode, (mailbox.getPassword() != null) ? StringUtils.decodeHex(mailbox.getPassword()) : null);
                // A null encryption result falls back to encoding zero bytes, so args[1] is set on
                // both paths.
                args[1] = (tempData1 != null) ? StringUtils.encodeBytes(tempData1) : StringUtils.encodeBytes("".getBytes());
            } else
            {
                tempData1 = Crypto.encryptWithKey(decode, StringUtils.decodeHex(""));
                args[1] = (tempData1 != null) ? StringUtils.encodeBytes(tempData1) : StringUtils.encodeBytes("".getBytes());
            }
            args[2] = acc.token;
            if (StringUtils.isValid(args[0]) == true && StringUtils.isValid(args[2]) == true)
            {
                invoc.setArgs(args);
                boolean success = false;
                try{
                    if(success=registry.invoke(invoc)) {
                    	obs.onChanged();
                    }else {
                    	BaseController.activeController.refresh();
                    }
                }catch(Exception e) {
                    BaseController.activeController.refresh();
                }
            }
        }
    }
    /**
     * If Registry.getServer throws, handlerServer keeps its previous value and no listener is
     * attached.
     */
    protected final void startListening(){
        try{
            this.handlerServer = Registry.getServer(((ContactObserver)ServiceRegistry.getService(ContactObserver.class)).getId());
            if(this.handlerServer != null){
                this.handlerServer.setListener(this);
            }
        }catch(ContentHandlerException e){
            
        }
    }
    
    /**
     * Detaches the listener but keeps handlerServer, so startListening can attach it again later.
     */
    protected final void stopListening(){
        if(this.handlerServer != null){
            this.handlerServer.setListener(null);
        }
    }
    /**
     * Uses the same exact-id forID lookup as sendLoginInvocation. A true result means
     * sendLoginInvocation will get past its handler check.
     */
    public static boolean isLoginHandlerRegistered() {
        ContactObserver obs = (ContactObserver)ServiceRegistry.getService(ContactObserver.class);
        Registry registry = Registry.getRegistry(obs.getId());
        ContentHandler loginHandler = null;
        if((loginHandler = registry.forID("com.oz.mobile.chat.login", true)) != null) { 
        	return true;
        }
		return false;
    }
    // Swaps every other byte of the first half with its mirrored byte, in place.
    private static byte[] reverseHalves(byte[] mSecret) 
    {
    	// For an 8-byte array MIDWAY is 4 and i takes 0 and 2, so bytes 0 and 7, then 2 and 5, are
    	// swapped while 1, 3, 4 and 6 stay put. Running it twice restores the input.
    	int MIDWAY = mSecret.length/2;
    	byte temp;
    	for (int i = 0; i < MIDWAY; i+=2) 
    	{
    		temp = mSecret[i];
    		mSecret[i] = mSecret[mSecret.length-i-1];
    		mSecret[mSecret.length-i-1] = temp;
    	}
    	return mSecret;
    }
}
