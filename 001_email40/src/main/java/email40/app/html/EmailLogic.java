package email40.app.html;

import email40.app.util.BaseHandler;
import email40.app.util.StringUtils;
import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.AttachmentCache;
import email40.app.account3.FolderInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.MailStore;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.comm2.CommunicationManager;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.contacts.ContactFactory;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.log2.Log;
import email40.app.message.Envelope;
import email40.app.message.EventListener;
import email40.app.message.c;
import email40.app.registry.ServiceRegistry;
import email40.app.request.ClientRequest;
import email40.app.request2.EmailClientRequest;

/**
 * Dispatches requests for mail items to one of three handlers (primary, secondary
 * or tertiary), chosen by the account descriptor of the account they concern.
 */
public final class EmailLogic implements ContactFactory, EventListener {
  private static EmailLogic instance = null;
  private static MailOperationBase secondaryHandler = null, tertiaryHandler = null,
      primaryHandler = null;
  private static Class bjClass, beClass, aaClass;
  
  /**
   * Private constructor - registers this logic for control events and initializes
   * the mail poller.
   */
  private EmailLogic() {
    c.getInstance().registerListener(
        "EMAIL_LOGIC_ID", this);
    MailPoller.getInstance();
  }
  
  /**
   * Fetches an instance of this class.
   *  
   * @return the singleton.
   */
  public static EmailLogic getInstance(){
    if (instance == null) {
      instance = new EmailLogic();
    }
    return instance;
  }
  
  /**
   * Sets the handlers used by this class when processing requests.
   * 
   * @param primary the primary handler.
   * @param secondary the secondary handler.
   * @param tertiary ignored; the tertiary handler is always cleared.
   */
  public static void setHandlers( MailOperationBase primary,
      MailOperationBase secondary, MailOperationBase tertiary){
    primaryHandler = primary;
    secondaryHandler = secondary;
    tertiaryHandler = null;
  }
  
  /**
   * Finds the MailOperationBase for the given account.
   * 
   * @param accName the account name.
   * @param altName the item id used when no account is given or found.
   * @return the handler instance, or null if none applies.
   */
  private static MailOperationBase findHandler(String accName, String altName) {
    MailOperationBase handler = null;
    MailStore mailStore = MailStore.getInstance();
    AbstractItem item = null;
    SyncManager manager = SyncManager.getInstance();
    AccountManager accountManager = manager.getStore();
    AccountInfo smi = accountManager.findAccountByName(accName);
    if (smi != null || StringUtils.isNotEmpty(altName)) {
      item = (smi != null) ? mailStore.findItemById(smi.providerId) : 
        mailStore.findItemById(altName);
      if (item instanceof AccountDescriptor) {
        AccountDescriptor msi = (AccountDescriptor) item;
        if (msi.primaryType) {
          handler = primaryHandler;
        } else if (msi.tertiaryType) {
          handler = tertiaryHandler;
        } else if (msi.secondaryType) {
          handler = secondaryHandler;
        }
      }
    }
    return handler;
  }
  
  /**
   * Dispatches an envelope through this logic. 
   * 
   * @param evt the event to dispatch.
   */
  public final void dispatch(Envelope evt) {
    if (evt.payload == null || !(evt.payload instanceof EmailClientRequest)) {
      // 411: language change event
      if (evt.type != 411) {
        return;
      }
      Log.getInstance().debug("EmailLogic::handleControlMessage(): Language event.");
      LocalizedStrings.reload();
      ((email40.app.callback2.StatusListener) BaseController.pendingData).flush();
      ((email40.app.callback2.StatusListener) BaseController.pendingData).close2();
    } else {
      EmailClientRequest emailEvent = (EmailClientRequest)evt.payload;
      MailOperationBase handler = findHandler(emailEvent.name, null);
      if (handler != null) {
        handler.handleEvent(evt);
      }
    }
  }

  /**
   * Forwards a request for the given mail item to its handler.
   *  
   * @param targetItemName the target mail item.
   * @param state ignored; 0 is passed on.
   */
  public final void sendEvent(String targetItemName, short state) {
    MailOperationBase fh = findHandler(targetItemName, null);
    if (fh != null) {
      fh.requestOlder(targetItemName, (short) 0);
    }
  }
  
  /**
   * Sends a request for the value corresponding to the mail item's id. 
   * 
   * @param altName the account name.
   * @param itemId the mail item id.
   * @param noticeCode ignored; 0 is passed on.
   */
  public final Object requestValue(String altName, String itemId, short noticeCode) {
    MailOperationBase fh = findHandler(altName, null);
    return (fh != null) ? fh.fetchMailById(altName, itemId, (short) 0) : null;
  }
  
  /**
   * Sends a request for the value corresponding to the mail item's id and
   * position.
   * 
   * @param sessionId the session id.
   * @param folderSlot the folder slot.
   * @param targetItemId the target mail item's id.
   * @param offset the position field for the request.
   * @param noticeCode the flag code.
   */
  public final Object requestWithIndex(String sessionId, String folderSlot, 
      String targetItemId, int offset, short noticeCode) {
    MailOperationBase fh = findHandler(sessionId, null);
    return (fh != null) ? fh.fetchPartial(sessionId, folderSlot, 
        targetItemId, offset, noticeCode) : null;
  }
  
  /**
   * Sends a request for the given target id and text.
   * 
   * @param sessionId the session id.
   * @param targetId the target id.
   * @param textToReq the text to send.
   * @param smiType ignored; 0 is passed on.
   */
  public final Object requestWithText(String sessionId, String targetId, String textToReq,
      short smiType) {
    MailOperationBase fh = findHandler(sessionId, null);
    return (fh != null) ? fh.moveMessage(sessionId, targetId, textToReq, 
        (short) 0) : null;
  }
  
  /**
   * Sends a request for the given target item and item ids.
   * 
   * @param sessionId the session id.
   * @param targetItemId the target mail item's id.
   * @param itemIds the item ids.
   * @param smiType ignored; 0 is passed on.
   */
  public final Object requestWithArray(String sessionId, String targetItemId, String[] itemIds,
      short smiType) {
    MailOperationBase fh = findHandler(sessionId, null);
    return (fh != null) ? fh.deleteMessages(sessionId, targetItemId, 
        itemIds, (short) 0) : null;
  }
  
  /**
   * Sends a request for the given mail item with a flag.
   *  
   * @param altName the account name.
   * @param itemId the mail item id.
   * @param noticeCode the flag code.
   * @param flag the request flag.
   * @return result value, or null if no handler applies.
   */
  public final Object requestWithFlag(String altName, String itemId, 
      short noticeCode, boolean flag) {
    MailOperationBase fh = findHandler(altName, null);
    return (fh != null) ? fh.setSeenState(altName, itemId, 
        noticeCode, flag) : null;
  }
  
  /**
   * Sends a request for the given target item and folder with two flags.
   * 
   * @param sessionId the session id.
   * @param targetItemId the target id.
   * @param folderSlot the folder slot.
   * @param noticeCode ignored; 0 is passed on.
   * @param state the first flag.
   * @param flag the second flag.
   * @return result value, or null if no handler applies.
   */
  public final Object requestWithFlags(String sessionId, String targetItemId,
      String folderSlot, short noticeCode, boolean state, boolean flag) {
    MailOperationBase fh = findHandler(sessionId, null);
    return (fh != null) ? fh.markSeen(sessionId, targetItemId, folderSlot, 
        (short) 0, state, flag) : null;
  }

  /**
   * Sends a request for the given target item and folder with two codes.
   * 
   * @param sessionId the session id.
   * @param targetItemId the target id.
   * @param folderSlot the folder slot.
   * @param noticeCode ignored; 0 is passed on.
   * @param isText the first code.
   * @param sendState the second code.
   */
  public final void sendWithCodes(String sessionId, String targetItemId, 
      String folderSlot, short noticeCode, short isText, short sendState) {
    MailOperationBase fh = findHandler(sessionId, null);
    if (fh != null) {
      fh.setFollowUp(sessionId, targetItemId, folderSlot, 
          (short) 0, isText, sendState);
    }
  }
  
  /**
   * Resolves a value for the given account and code.
   * 
   * @param altName the account name.
   * @param resolveCode the code to resolve.
   */
  public final Object getValue(String altName, short resolveCode) {
    MailOperationBase fh = findHandler(altName, null);
    return (fh != null) ? fh.skip(altName, resolveCode) : null;
  }
  
  /**
   * Sends data through the static handler method, if a handler exists for the
   * given item id.
   * 
   * @param value the item id and data value to send.
   * @param sync true for simple repost.
   * @param altName the arguments of the request.
   * @param resolveCode the resolve code for the request.
   */
  public final Object callStatic(String value, boolean sync, Object[] altName, short resolveCode) {
    MailOperationBase fh = findHandler(null, value);
    return (fh != null) ? MailOperationBase.invokeStatic(value, sync, altName) : null;
  }

  /**
   * Forwards the entry to the handler of the account. 
   * 
   * @param ai the account info. 
   * @param isSMIBackup the flag to pass on.
   * @param ap the first code.
   * @param mailboxItemId the mailbox item id.
   * @return the handler's result, or false if no handler applies.
   */
  public final boolean applyEntry(email40.app.account3.AccountInfo ai, boolean isSMIBackup,
      short ap, short mailboxItemId){
    ContactFactory fh = findHandler(ai.sessionId, null);
    return (fh != null) ? fh.applyEntry(ai, isSMIBackup, ap, mailboxItemId) : false;
  }
  
  /**
   * Sends a request for the given target id and target ids.
   * 
   * @param sessionId the session id.
   * @param verifyState ignored; 0 is passed on.
   * @param targetId the target to send the request to.
   * @param targetIds the target mail items.
   * @param sessionInfo the session info.
   * @return result value, or null if no handler applies.
   */
  public final Object requestWithList(String sessionId, short verifyState, String targetId,
      String[] targetIds, String sessionInfo){
    MailOperationBase fh = findHandler(sessionId, null);
    return (fh != null) ? fh.moveMessages(sessionId, (short) 0, 
        targetId, targetIds, sessionInfo) : null;
  }
  
  /**
   * Creates a mail through the static handler method, if a handler exists for the
   * account. The third and fifteenth arguments are passed on as 0.
   * 
   * @param altName the account name.
   * @return the handler's result, or null if no handler applies.
   */
  public final String composeMessage(short dataId, String altName, short eventKey,
      String accountInfo, String eventKey2, String eventKey3, String request, String body,
      String imap, String address, String format, boolean folderState, short noticeCode, short mode, short reserved,
      java.util.Vector sendResult, String imap2, String trailer, boolean attempts){
    MailOperationBase fh = findHandler(altName, null);
    return (fh != null) ? MailOperationBase.createMail(dataId, 
        altName, (short) 0, accountInfo, 
        eventKey2, eventKey3, request, body, imap, address, format, folderState, noticeCode, mode, (short) 0, sendResult, imap2, trailer, attempts) : null;
  }
  
  /**
   * Creates a sent mail through the static handler method, if a handler exists for
   * the account. The fifteenth argument is passed on as 0.
   * 
   * @param sessionId the account name.
   * @return the handler's result, or null if no handler applies.
   */
  public final String composeMessageAlt(short specificKey, String sessionId,
      short eventKey, String targetId, String requestStatus, String uri, String statusToDeplete
      , String body, String imap, String address, String format, boolean folderState, short noticeCode,
      short mode, short reserved, java.util.Vector sendResult, String imap2, String trailer,boolean attempts){
    MailOperationBase fh = findHandler(sessionId, null);
    return (fh != null) ? MailOperationBase.createSentMail(specificKey, 
        sessionId, eventKey, targetId, requestStatus, uri, statusToDeplete,
        body, imap, address, format, folderState, noticeCode, mode, (short) 0, sendResult, imap2, trailer, attempts) : null;
  }
  
  /**
   * Sends a request for the given item with the read/unread flag.
   * 
   * @param altName the account name.
   * @param accountName the item name.
   * @param eventKey ignored; 0 is passed on.
   * @param readUnread the read/unread flag.
   * @return result value, or null if no handler applies.
   */
  public final Object getFlaggedValue(String altName, String accountName,
      short eventKey, boolean readUnread) {
    MailOperationBase fh = findHandler(altName, null);
    return (fh != null) ? fh.notifyRead(altName, accountName, 
        (short) 0, readUnread) : null;
  }
  
  /**
   * Sends a request for the given item; the flag is always passed on as false.
   * 
   * @param altName the account name.
   * @param nameToFlag the item name.
   * @param eventKey the request key.
   * @param readUnread ignored.
   * @return result value, or null if no handler applies.
   */
  public final Object getAltValue(String altName, String nameToFlag,
      short eventKey, boolean readUnread) {
    MailOperationBase fh = findHandler(altName, null);
    return (fh != null) ? fh.notifyUnread(altName, nameToFlag, eventKey, false) : null;
  }
  
  /**
   * Forwards the creation of an entry to the handler of the account.
   * 
   * @param sessionInfo the account name.
   * @return the handler's result, or null if no handler applies.
   */
  public final Object createEntry(String sessionInfo,
      short eventKey, String eventKey2, String eventKey3, String eventKey4, 
      String request, boolean replyToClient,boolean result) {
    ContactFactory fh = findHandler(sessionInfo, null);
    return (fh != null) ? fh.createEntry(sessionInfo, eventKey, eventKey2,
        eventKey3, eventKey4, request, replyToClient, result) : null;
  }

  /**
   * Sends a request for the given account with the given request.
   * 
   * @param altName the account name.
   * @param eventKey the request key.
   * @param request the request to send.
   */
  public final Object requestWithName(String altName, short eventKey, String request) {
    MailOperationBase fh = findHandler(altName, null);
    return (fh != null) ? fh.fetchAttachments(altName,
        eventKey, request) : null;
  }

  /**
   * Sends a request for the given account; the object is passed on as null.
   * 
   * @param altName the account name.
   * @param eventKey2 the request key.
   * @param request ignored.
   */
  public final Object requestWithObject(String altName, String eventKey2, Object request) {
    MailOperationBase fh = findHandler(altName, null);
    return (fh != null) ? fh.syncFolder(altName,eventKey2, null) : null;
  }

  /**
   * Notifies the handler of the account that the account has been changed.
   * 
   * @param altName the account name.
   */
  public final void onAccountChanged(String altName) {
    SyncManager manager = SyncManager.getInstance();
    AccountManager accountManager = manager.getStore();
    AccountInfo smi = accountManager.findAccountByName(altName);
    if (smi != null) {
      MailOperationBase fh = findHandler(smi.sessionId, null);
      if (fh != null) {
        fh.removeAccount(smi.sessionId);
      }
    }
  }
  
  /**
   * Looks up the account by both names.
   * 
   * @param accName the account name.
   * @param req the second name.
   * @param timePeriod ignored.
   * @return always -1.
   */
  public static long pollAccount(String accName, String req, boolean timePeriod) {
    long result = -1L;
    ServiceRegistry.getService(
        bjClass == null ? (bjClass = loadClass("email40.app.notify.NotificationClient")) : bjClass);
    SyncManager manager = SyncManager.getInstance();
    AccountManager smi = manager.getStore();
    smi.findAccountByNames(accName, req);
    System.currentTimeMillis();
    return result;
  }
  
  
  /**
   * Sets the specified account active.
   * 
   * @param ai the account info.
   * @param eventKey the flag passed on to the status listener.
   */
  public static void openAccount(email40.app.account3.AccountInfo ai, boolean eventKey) {
    if (ai == null) {
      return;
    }
    int eventKey2 = -1;
    AbstractItem msi = MailStore.getInstance().findItemById(ai.providerId);
    if (msi != null) {
      eventKey2 = msi.version;
    }
    SyncManager manager = SyncManager.getInstance();
    AccountManager smi = manager.getStore();
    smi.saveAccounts(ai.sessionId);
    email40.app.callback2.StatusListener ph = (email40.app.callback2.StatusListener)ServiceRegistry.
        getService(beClass == null ? (beClass = loadClass("email40.app.callback2.StatusListener")) : beClass);
    ph.updateState(ai.sessionId, false, eventKey);
    if (!ph.isReady() && !ph.isBusy()) {
      ph.recordEvent(new StringBuffer().append("account/").append(ai.sessionId).append("?")
          .append("view").append("=").append("inbox").toString(), 
          0L, LocalizedStrings.getStringWithArgs(
              (short) 174, new String[]{ai.emailAddr}));
    }
    MailStore.getInstance().getListener().prepare(eventKey2);
    if (BaseHandler.
        getInstance().isEditable()) {
      MailStore.getInstance().getListener().setDelay(1000);
    }
    MailStore.getInstance().getListener().activate(eventKey2, true);
    email40.app.config.AccountInfo settings = (email40.app.config.AccountInfo)ai.getApplicationAccount();
    settings.active = true;
  }
  
  
  /**
   * Checks if the network state of the client configuration is 0.
   * 
   * @return true if it is, false otherwise.
   */
  public static boolean isInboxEmpty() {
    MailStore mailStore = MailStore.getInstance();
    ClientConfig owner = (ClientConfig)mailStore.getOwner();
    return owner instanceof ClientConfig ? ClientConfig.getNetworkState() == 0 : false;
  }
  
  /**
   * Refreshes the specified account if all conditions for it are met.
   * 
   * @param altName the account name.
   */
  public final void refreshAccount(String altName) {
    boolean service = false, shouldRetrieveAccountSettings = false, scheduleOf = false;
    SyncManager manager = SyncManager.getInstance();
    AccountManager smi = manager.getStore();
    AccountInfo ai = smi.findAccountByName(altName);
    MailStore mailStore = MailStore.getInstance();
    ClientConfig em = (ClientConfig)mailStore.getOwner();
    if (ai != null) {
      email40.app.config.AccountInfo settings = (email40.app.config.AccountInfo)ai.getApplicationAccount();
      AccountDescriptor msi = (AccountDescriptor)mailStore.findItemById(ai.providerId);
      email40.app.util.BaseHandler ph = (email40.app.util.BaseHandler)ServiceRegistry.getService(aaClass == null ? (aaClass= loadClass("email40.app.util.BaseHandler")) : aaClass);
      boolean isInUse = msi != null && msi.enabled;
      shouldRetrieveAccountSettings = settings.allowSync && !settings.locked;
      service = !ph.isReady();
      scheduleOf = em.isBypassCds();
      boolean polled = pollAccount(ai.signature, ai.footer,false) >= 0L;
      if (isInUse && shouldRetrieveAccountSettings && polled && service && scheduleOf) {
          ClientConfig owner = (ClientConfig)MailStore.getInstance().getOwner();
          scheduleOf = owner instanceof ClientConfig && ClientConfig.getNetworkState() == 0;
      } else {
        scheduleOf = false;
      }
      ServiceRegistry.getService(
          bjClass == null ? (bjClass = loadClass("email40.app.notify.NotificationClient")) : bjClass);    
      if (scheduleOf) {
        em.getUrl(null, 2);
      }
    }
  }
  
  /**
   * Updates the specified account, with manual verify flag.
   * 
   * @param ai the account info.
   * @param isManualVerify the manual verify flag.
   */
  public final Object updateAccount(email40.app.account3.AccountInfo ai, boolean isManualVerify) {
    if (ai != null) {
      SyncManager manager = SyncManager.getInstance();
      manager.setServerName(ai.providerId);
      email40.app.config.AccountInfo settings = (email40.app.config.AccountInfo)ai.getApplicationAccount();
      return updateAccountFull(ai.userId, ai.acctName, ai.getPassword(), ai.savePassword,
          isManualVerify, null, null, settings.allowSync);
    }
    return null;
  }

  /**
   * Updates the specified account, with manual verify flag, and requests a refresh
   * when needed.
   * 
   * @param acctId the account id.
   * @param acctName the account name.
   * @param password the password.
   * @param saveProtectedPassword the save protected password.
   * @param isManualVerify the manual verify flag.
   * @param userName the username.
   * @param replyAddr the reply address.
   * @param allowSync the allow sync flag.
   */
  public final Object updateAccountFull(final String acctId, final String acctName,
      final String password, final boolean saveProtectedPassword, boolean isManualVerify,
      final String userName, final String replyAddr, final boolean allowSync) {
    Object result = null;
    SyncManager manager = SyncManager.getInstance();
    AccountManager smi = manager.getStore();
    String password2 = StringUtils.removeChars(new char[]{}, password);
    int index = saveAccount(acctId, acctName, password2, saveProtectedPassword, isManualVerify, 
        userName, replyAddr, allowSync);
    if (index >= 0) {
      AccountInfo ai = (email40.app.account3.AccountInfo)smi.getAccount(index);
      email40.app.config.AccountInfo settings = (email40.app.config.AccountInfo)ai.getApplicationAccount();
      FolderInfo inboxFolder = (FolderInfo)manager.getIndexStore().getFolderAt((short) 0, 0);
      if (isManualVerify) {
          if (!StringUtils.isEmpty(password2)) {
              isManualVerify = password2.equals(ai.getMaskedPassword()) ? false : true;
          } else {
              isManualVerify = true;
          }
        } else {
          isManualVerify = false;
        }
      if (inboxFolder == null) {
        isManualVerify = true;
      }
      if (!ai.isVerified || isManualVerify) {
        settings.setQueueLocked(false);
        String altName =  ai.sessionId;
        MailOperationBase fh = findHandler(altName, null);
        result = (fh != null) ? fh.requestRefresh(altName, (short) 0) : null;
      }
    }
    return result;
  }
  
  /**
   * Reposts the given event and posts a progress event depending on the request's
   * finished state.
   * 
   * @param evt the event carrying the request.
   */
  public static void dispatchEvent(Envelope evt) {
    ClientRequest msreq = (ClientRequest)evt.payload;
    if (msreq == null) {
      return;
    }
    Envelope postedEvent = 
      Envelope.ofFullValue(-1, evt.type, 
          evt.count, (ClientRequest)evt.payload,evt.flags);
    c.getInstance().postEvent(postedEvent);
    Boolean progressArgs = 
      (Boolean)msreq.attributes.get("B_FINISHED");
    if (progressArgs != null && progressArgs.booleanValue()) {
      postedEvent = 
        Envelope.ofFullValue(-1, 208, 
            evt.count, (ClientRequest)evt.payload,evt.flags);
      c.getInstance().postEvent(postedEvent);
    } else if (progressArgs != null && !progressArgs.booleanValue()) {
      postedEvent = 
        Envelope.ofFullValue(-1, 201, 
            evt.count, (ClientRequest)evt.payload,evt.flags);
      c.getInstance().postEvent(postedEvent);
    }
  }
  
  /**
   * Resolves preview.
   */
  public final Object getPreview(String altName) {
    Object result = null;
    if (StringUtils.isBlank(altName)) {
      return null;
    }
    try {
      SyncManager manager = SyncManager.getInstance();
      FolderManager indexStore = manager.getIndexStore();
      if (indexStore != null) {
        indexStore.getMessageCursor((short) 0, FolderInfo.KIND_DRAFTS, true);
      }
      HeaderInfo header = indexStore.getFirstMessage((short) 0, FolderInfo.DRAFTS_INDEX);
      if (header != null) {
        result = requestWithName(altName, (short) 0, header.id);
      }
    } catch (Exception ex) {
      return result;
    }
    return result;
  }
  
  /**
   * Builds the preview according to the given params.
   *   
   * @param altName the account name.
   * @param sessionId the connection settings id.
   * @param index the mail item's index record.
   * @param folerSlot the mail folder.
   * @return the preview text, or an empty string if the body is not attached.
   */
  public static String buildPreview(String altName,
      short sessionId, String index, String folerSlot) {
    SyncManager manager = SyncManager.getInstance();
    FolderManager indexStore = manager.getIndexStore();
    AttachmentCache stateFile = manager.getSyncState();
    HeaderInfo header = null;
    StringBuffer buff = new StringBuffer();
    HeaderInfo indexRecord = indexStore.findMessageIn(sessionId, 
        index, folerSlot);
    header = indexRecord;
    PagedBody pb = 
      (PagedBody)stateFile.fetchItem(sessionId, 0, 
          folerSlot, index);
    if (!AttachmentCache.isAttached(pb)) {
      return buff.toString();
    }
    buff.append(StringUtils.NEWLINE);
    buff.append(StringUtils.NEWLINE);
    buff.append(StringUtils.NEWLINE);
    buff.append(LocalizedStrings.getString((short) 441));
    buff.append(StringUtils.NEWLINE);
      buff.append(LocalizedStrings.getString((short) 426));
      if (StringUtils.isNotEmpty(header.fromName)) {
          buff.append(header.fromName);
        } else {
          buff.append(header.fromAddress);
        }
    buff.append(StringUtils.NEWLINE);
        if (StringUtils.isNotEmpty(header.dateText)) {
          buff.append(LocalizedStrings.getString((short) 456));
          buff.append(header.dateText);
          buff.append(StringUtils.NEWLINE);
        }
    // strip the "<|" ... "|>" wrapping from the sender name
    String tmpSenderName = header.to;
    if (StringUtils.isNotEmpty(header.to)
            && (header.to.indexOf("<|")) == 0
            && (header.to.indexOf("|>")
        == (header.to.length() - 2))) {
            tmpSenderName = header.to.substring(2, header.to.length() - 2);
        }
    buff.append(LocalizedStrings.getString((short) 462));
    buff.append(tmpSenderName);
    buff.append(StringUtils.NEWLINE);
    buff.append(LocalizedStrings.getString((short) 465));
    buff.append(header.subject);
    buff.append(StringUtils.NEWLINE);
    buff.append(StringUtils.NEWLINE);
    buff.append(StringUtils.NEWLINE);
    for (int i = 0; i < pb.getPageCount(); i++) {
      buff.append(pb.getPage(altName, i).title);
    }
    return buff.toString();
  }
  
  /**
   * Checks if the specified item matches the connection profile.
   * 
   * @param obj the data object to check.
   * @return true if it matches, false otherwise.
   */
  public static boolean canUse(Object obj) {
    CommunicationManager cm = CommunicationManager.getInstance();
    return cm.matches(obj);
  }

    /**
     * Starts polling or a refresh timer for the account, if fetching is enabled
     * and the password is saved.
     *
     * @param ai the account info.
     */
    public static void scheduleFetch(email40.app.account3.AccountInfo ai) {
        email40.app.config.AccountInfo settings = (email40.app.config.AccountInfo)ai.getApplicationAccount();
        if (settings.levelA == 0 || !ai.savePassword) {
          return;
        }
        if (!ai.autoSync || ai.refreshIntervalMinutes != 0) {
                TaskScheduler sh = TaskScheduler.getInstance();
            sh.startTimer(ai.sessionId,
                    ai.refreshIntervalMinutes * 60);
                return;
          }
        MailPoller srs = MailPoller.getInstance();
        if (srs.isActive(ai.sessionId)) {
          return;
        }
        srs.startPoll(ai.sessionId);
  }
  
  
  /**
   * Creates or updates the stored account with the given details.
   * 
   * @param acctId the account id.
   * @param acctName the account name.
   * @param password the password.
   * @param saveProtectedPassword the save protected password.
   * @param manualVerify the manual verify flag.
   * @param userName the username.
   * @param replyAddr the reply address.
   * @param allowSync the allow sync flag.
   * @return the account index. 
   */
  static int saveAccount(final String acctId, final String acctName,
      final String password, final boolean saveProtectedPassword, boolean manualVerify,
      final String userName, final String replyAddr, final boolean allowSync) {
    int accountId = -1;
    SyncManager manager = SyncManager.getInstance();
    MailStore mailStore = MailStore.getInstance();
    AccountManager accountManager = manager.getStore();
    AccountDescriptor msi = 
      (AccountDescriptor)mailStore.findItemById(manager.getServerName());
    int id = accountManager.findAccountIndex("", msi.accountKey, acctId);
    String modifiedAcctName = StringUtils.removeChars(new char[]{}, acctId);
    AccountInfo ai;
    if (id < 0) {
      ai = new email40.app.account3.AccountInfo(new email40.app.config.AccountInfo());
      email40.app.config.AccountInfo settings = (email40.app.config.AccountInfo)ai.getApplicationAccount();
      if (StringUtils.isNotEmpty(acctName)) {
        ai.acctName = acctName;
      } else {
        ai.acctName = modifiedAcctName;
      }
      if (StringUtils.isNotEmpty(modifiedAcctName) && 
          modifiedAcctName.indexOf('@') > 0) {
        ai.emailAddr = modifiedAcctName;
      }
      if (StringUtils.isNotEmpty(userName)) {
        ai.userName = userName;
      }
      ai.userId = modifiedAcctName;
      ai.setPassword(password);
      ai.savePassword = saveProtectedPassword;
      ai.providerId = msi.accountKey;
      ai.retryCount = msi.version;
      if (StringUtils.isNotEmpty(replyAddr)) {
        settings.address = replyAddr;
      } else {
        settings.address = msi.alias;
      }
      settings.timeout = msi.weight;
      settings.name = LocalizedStrings.getCurrentString(LanguageStrings.codeTable120);
        settings.allowSync = allowSync;
        settings.locked = msi.secondaryType;
        settings.notify = msi.secondaryType;
      settings.verified = msi.secondaryType;
      accountId = accountManager.addAccount(ai);
    } else {
      boolean reset = false;
      ai = (email40.app.account3.AccountInfo)accountManager.getAccount(id);
      email40.app.config.AccountInfo settings = (email40.app.config.AccountInfo)ai.getApplicationAccount();
      if (StringUtils.isNotEmpty(acctName)) {
          if ((StringUtils.isNotEmpty(ai.acctName) && StringUtils.isNotEmpty(acctName)
                && (!ai.acctName.equals(acctName)))
              || ((StringUtils.isNotEmpty(ai.acctName) != StringUtils.isNotEmpty(acctName)))) {
            reset = true;
          }
        ai.acctName = acctName;
      }
      if ((StringUtils.isNotEmpty(ai.userId) && StringUtils.isNotEmpty(modifiedAcctName)
          && (!ai.userId.equals(modifiedAcctName)))
          || ((StringUtils.isNotEmpty(ai.userId) != StringUtils.isNotEmpty(modifiedAcctName)))) {
            reset = true;
          }
      ai.userId = modifiedAcctName;
      if (StringUtils.isNotEmpty(modifiedAcctName) &&  modifiedAcctName.indexOf('@') > 0) {
          if ((StringUtils.isNotEmpty(ai.emailAddr) && StringUtils.isNotEmpty(modifiedAcctName)
                && (!ai.emailAddr.equals(modifiedAcctName)) ||
              (StringUtils.isNotEmpty(ai.emailAddr) != StringUtils.isNotEmpty(modifiedAcctName)))) {
            reset = true;
          }
        ai.emailAddr = modifiedAcctName;
      }
      if (StringUtils.isNotEmpty(userName)) {
        if (StringUtils.isNotEmpty(ai.userName) && StringUtils.isNotEmpty(userName)
                && (!ai.userName.equals(userName)) ||
            (StringUtils.isNotEmpty(ai.userName) != StringUtils.isNotEmpty(userName))) {
          reset = true;
        }
        ai.userName = userName;
      }
      if (manualVerify && ((ai.getPassword() != null && !ai.getPassword().equals(password))
                || (!ai.savePassword))) {
          reset = true;
        settings.reset();
      }
      if (StringUtils.isNotEmpty(ai.getPassword()) &&  StringUtils.isNotEmpty(password) && (!ai.getPassword().equals(password))
          || (StringUtils.isNotEmpty(ai.getPassword()) != StringUtils.isNotEmpty(password))) {
        reset = true;
      }
      ai.setPassword(password);
      if (ai.savePassword != saveProtectedPassword ) {
        reset = true;
      }
      ai.savePassword = saveProtectedPassword;
      if (settings.allowSync != allowSync ) {
          reset = true;
        }
      settings.allowSync = allowSync;
      if (reset) {
        accountManager.saveAccounts(ai.sessionId);
      }
      accountId = id;
    }
    manager.setAccountName(ai.sessionId);
    manager.getIndexStore().openFolder((short) 0, ai.sessionId, false);
    manager.getSyncState().openFile((short) 0, ai.sessionId, false);  
    return accountId;
  }

  private static Class loadClass(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException cnf) {
          throw new NoClassDefFoundError(cnf.getMessage());
    }
  }
  
}
