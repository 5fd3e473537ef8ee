/*
 * Shows a terms or consent screen in one of two layouts chosen by params.screenId. For 1026 it
 * shows only localized text with OK and Cancel soft keys, ordered by the account's softkeyOrder;
 * otherwise it adds an image, a message, text lines and two equal-sized buttons that share
 * acceptCommand, plus view and decline soft keys. onCommand then acts on params.mode, opening
 * other screens or calling refreshFolder, which posts a sign-in model or changes the account's
 * status. pendingId tells which list dialog is open, and confirmed stops okCommand4 from calling
 * refreshFolder after extraCommand has run.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.account3.MailStore;
import email40.app.html.BaseController;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.message.NavigationController;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.Size;
import email40.app.ui.TextItem2;
import email40.app.util.StringUtils;

public final class TermsScreen extends BaseScreen implements FormListener {
   private Command okCommand4;
   private Command cancelCommand9;
   private Command acceptCommand;
   private Command declineCommand;
   private Command viewCommand;
   private FormItem2 yesButton;
   private FormItem2 noButton;
   private boolean confirmed = false;
   private boolean showingTerms = false;
   
   public TermsScreen(IntMap args, IntMap extraArgs) {
      super(20, args, extraArgs);
      this.showingTerms = false;
      TermsScreen self = this;
      ProfileData data = (SettingsState)this.params;
      self.currentForm = new ItemScreen(self, "TermsOfScreenUI");
      String message;
      // Only the non-1026 layout builds the image, buttons and acceptCommand, so in the 1026
      // layout yesButton and noButton stay null.
      if (data.screenId == 1026) {
         message = LocalizedStrings.getCurrentString(LanguageStrings.codeTable5);
         LocalizedStrings.getCurrentString(LanguageStrings.codeTable4);
      } else {
         message = LocalizedStrings.getString((short)921);
         LocalizedStrings.getString((short)833);
         self.currentForm.enableWrap(true);
         self.currentForm.addItem(FormItem2.createImageItem(self.currentForm, 1119232, "", false));
         self.acceptCommand = self.currentForm.createCommand(LocalizedStrings.getString((short)807));
         // Both buttons carry acceptCommand; onCommand tells them apart by the item it receives.
         self.yesButton = FormItem2.createCommandItem(self.currentForm, self, self.acceptCommand, FormItem2.NO_ID, LocalizedStrings.getString((short)247), true);
         ((FormItem)self.yesButton).setPadding(1);
         self.noButton = FormItem2.createCommandItem(self.currentForm, self, self.acceptCommand, FormItem2.NO_ID, LocalizedStrings.getString((short)246), true);
         ((FormItem)self.noButton).setPadding(1);
         Size yesSize = self.yesButton.computeSize();
         Size noSize = self.noButton.computeSize();
         // The shared width is the largest of 80 and both buttons' widths, e.g. 60 and 95 give 95,
         // and the height is the yes button's.
         int max = Math.max(Math.max(80, yesSize.width), noSize.width);
         Size buttonSize = new Size(max, self.yesButton.computeSize().height);
         ((FormItem)self.yesButton).setLayoutSize(buttonSize);
         ((FormItem)self.noButton).setLayoutSize(buttonSize);
      }
      TextItem2 messageItem = TextItem2.create(self.currentForm, message, 2);
      self.currentForm.addItem(messageItem);
      FormItem2 separator = FormItem2.createSeparator(self.currentForm);
      self.currentForm.addItem(separator);
      String itemsText = LocalizedStrings.getString((short)865);
      FormItem[] items = FormItem2.splitTextLines(self.currentForm, itemsText, false, true, true, ItemScreen.itemColor, false, 7, false);
      self.currentForm.addItems(items);
      if (self.yesButton != null) {
         self.currentForm.addItem(self.yesButton);
         self.currentForm.addItem(self.noButton);
      }
      this.computeSize();
   }
   
   /**
    * Drops the button references so that later item comparisons no longer match them.
    */
   protected final void destroy() {
      this.yesButton = null;
      this.noButton = null;
   }
   
   public final void computeSize() {
      SettingsState data;
      if ((data = (SettingsState)this.params).screenId == 1026) {
         this.okCommand4 = new Command(LocalizedStrings.getCurrentString(LanguageStrings.codeTable126), 1, 1);
         this.cancelCommand9 = new Command(LocalizedStrings.getCurrentString(LanguageStrings.codeTable127), 1, 1);
         AccountDescriptor account;
         // A softkeyOrder of 1 puts OK on the left; any other value puts Cancel there.
         if ((account = (AccountDescriptor)this.session.findItemById(data.accountId)).softkeyOrder != 1) {
            this.currentForm.setLeftCommand(this.cancelCommand9, false);
            this.currentForm.setRightCommand(this.okCommand4);
         } else {
            this.currentForm.setLeftCommand(this.okCommand4, false);
            this.currentForm.setRightCommand(this.cancelCommand9);
         }
      } else {
         this.viewCommand = this.currentForm.createCommand(LocalizedStrings.getString((short)745));
         this.currentForm.setLeftCommand(this.viewCommand, false);
         this.declineCommand = new Command(LocalizedStrings.getString((short)753), 1, 1);
         this.currentForm.setRightCommand(this.declineCommand);
      }
   }
   
   public final void onStart(IntMap args) {
   }
   
   public final boolean handleEvent(Envelope event) {
      return false;
   }
   
   public final void onCommand(Command command, FormItem item, ItemScreen screen) {
      boolean[] handled = super.handleCommand(command);
      SettingsState data;
      if ((data = (SettingsState)this.params) != null) {
         AccountDescriptor account = (AccountDescriptor)this.session.findItemById(data.accountId);
         // In the 1026 layout OK marks the account read-only and, unless extraCommand has already
         // confirmed, runs the follow-up in refreshFolder.
         if (data.screenId == 1026 && account != null) {
            if (command == this.okCommand4) {
               account.readOnly = true;
               if (!this.confirmed) {
                  this.refreshFolder(null);
               }
            } else if (command == this.cancelCommand9) {
               this.navigator.goBack();
            }
         } else {
            if (command == this.acceptCommand || command == this.viewCommand) {
               // The no button and the view command act on the mode; mode 1 returns right after
               // the secure prompt, skipping the account check, the pending dialog handling and
               // the default-command reset.
               if (item == this.noButton || command == this.viewCommand) {
                  MailStore store;
                  if ((store = MailStore.getInstance()) != null) {
                     if (data.mode == 3) {
                        ClientConfig config;
                        (config = (ClientConfig)store.getOwner()).setFlag(true);
                        ProfileData profile = new ProfileData();
                        NavigationController.getInstance().navigateWithParams(1, profile);
                     } else if (data.mode == 4) {
                        ClientConfig config;
                        (config = (ClientConfig)store.getOwner()).setFlag(true);
                        ExtendedProfile extended = new ExtendedProfile();
                        if (!AppUtils.isComposeAction() && !AppUtils.isShareAction()) {
                           NavigationController.getInstance().navigateWithParams(2, extended);
                        } else {
                           NavigationController.getInstance().navigateWithParams(27, extended);
                        }
                     } else if (data.mode == 5) {
                        BaseController.activeController.saveState();
                        this.showSecurePrompt();
                     } else if (data.mode == 1) {
                        BaseController.activeController.saveState();
                        this.showSecurePrompt();
                        return;
                     }
                     if (account != null) {
                        // Accounts of version 2, or of version 1 that are not read-only, go to the
                        // settings screen; any other version runs refreshFolder.
                        if (account.version == 1 && !account.readOnly || account.version == 2) {
                           SettingsState settings = new SettingsState();
                           this.navigator.navigateWithParams(3, settings);
                        } else {
                           this.refreshFolder(null);
                        }
                     }
                  }
               } else if (item == this.yesButton) {
                  // The yes button opens a list dialog with an explanation and two single choices;
                  // the later OK reads the second collected value to pick a URL.
                  this.showList(1, false, LocalizedStrings.getString((short)807), LocalizedStrings.getString((short)725), 1);
                  TextItem2 text = TextItem2.create(this.listScreen, LocalizedStrings.getString((short)896), 1);
                  this.listScreen.addItem(text);
                  this.listScreen.addItem(FormItem2.createSingleChoice(this.listScreen, LocalizedStrings.getString((short)467)));
                  this.listScreen.addItem(FormItem2.createSingleChoice(this.listScreen, LocalizedStrings.getString((short)466)));
                  this.getCommands();
               } else {
                  this.navigator.goBack();
               }
            } else if (command == null) {
               this.navigator.goBack();
            } else if (command == this.declineCommand) {
               BaseController.activeController.selectItem((short)1);
               BaseController.activeController.onChanged();
            } else if (command == this.extraCommand) {
               this.confirmed = true;
               this.onDetach();
            }
            if (this.pendingId == 1) {
               if (command == okCommand) {
                  Object[] values;
                  int useSecond;
                  // When values[1] is true, termsUrl is opened, otherwise privacyUrl. Nothing
                  // opens for an empty URL.
                  if ((Boolean)(values = this.listScreen.collectValues())[1]) {
                     useSecond = 1;
                  } else {
                     useSecond = 0;
                  }
                  this.getSecondaryCommand();
                  ClientConfig config = (ClientConfig)MailStore.getInstance().getOwner();
                  Object placeholder = null;
                  String url;
                  if (useSecond != 0) {
                     url = config.termsUrl;
                  } else {
                     url = config.privacyUrl;
                  }
                  if (!StringUtils.isEmpty(url)) {
                     BaseController.openUrl(url);
                  }
               } else if (command == this.cancelCommand) {
                  this.getSecondaryCommand();
               }
            } else if (this.pendingId == 2012) {
               if (command == okCommand) {
                  ExtendedProfile extended = new ExtendedProfile();
                  if (!AppUtils.isComposeAction() && !AppUtils.isShareAction()) {
                     NavigationController.getInstance().navigateWithParams(2, extended);
                  } else {
                     NavigationController.getInstance().navigateWithParams(27, extended);
                  }
               }
            } else if (command == okCommand) {
               SigninModel model;
               (model = new SigninModel()).mode = 1;
               // The manual sign-in goes on to the inbox, as one from the provider list does.
               model.layoutMode = 4;
               model.errorMessage = "";
               model.password = "";
               this.navigator.navigateWithParams(3, model);
            }
         }
      }
      // The base class's handled flag is checked last, so the default command is restored after
      // any navigation above.
      if (handled[0]) {
         this.getDefaultCommand();
      }
   }
   
   private void refreshFolder(String text) {
      SettingsState data;
      // Mode 1 posts event 100 first when profileEvent is 1, then posts the sign-in model built
      // from the params; a blank title becomes a null email address. Mode 2 sets the account's
      // status to false; other modes do nothing.
      if ((data = (SettingsState)this.params).mode == 1) {
         if (data.profileEvent == 1) {
            BaseScreen.postEvent(100, new ProfileData());
         }
         SigninModel model;
         (model = new SigninModel()).accountId = data.accountId;
         model.mode = 1;
         // A sign-in made after the terms opens the inbox, as one from the provider list does
         model.layoutMode = 4;
         model.emailAddress = data.title;
         if (!StringUtils.hasText(model.emailAddress)) {
            model.emailAddress = null;
         }
         model.password = data.text;
         model.savePassword = data.enabled2;
         BaseScreen.postEvent(3, model);
      } else if (data.mode == 2) {
         BaseController.activeController.setStatus(data.accountId, false);
      }
   }
   
   public final Vector getCommands(FormItem item, ItemScreen screen) {
      Vector commands = new Vector();
      // Only the two buttons get a command, and it is acceptCommand; other items get an empty
      // list.
      if (item == this.noButton || item == this.yesButton) {
         commands.addElement(this.acceptCommand);
      }
      return commands;
   }
   
   public final void onItemEvent(FormItem item, int index) {
   }
}
