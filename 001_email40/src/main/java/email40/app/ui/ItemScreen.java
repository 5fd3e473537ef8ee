/*
 * Holds a form of items in a doubly linked list that runs from firstItem through each item's
 * parent link to lastItem, with child links pointing back. It lays the items out in wrapping
 * lines, with an optional block stacked at the bottom edge, and paints the scrolling part with a
 * scrollbar once it overflows. Key codes arrive in onChange, which offers them to the root, the
 * focused item and the key commands before moving focus with nextSelectable, scrolling by pageSize
 * over items that cannot take focus. onStart advances the focus-frame animation, repeats held keys
 * and refreshes timed items, while onTick handles numbered notifications. Each change of focus or
 * commands rebuilds the root's menu through buildCommands, and theme colours, fonts, shared
 * commands and the image cache are static, shared by all screens.
 */
package email40.app.ui;

import email40.app.account2.AppUtils;
import email40.app.account3.LruTableCache;
import email40.app.account3.MailStore;
import email40.app.avatar.AvatarItem;
import email40.app.config.ClientConfig;
import email40.app.html.ThemeResources;
import email40.app.icons.IconCache;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.message.c;
import email40.app.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * bounds, previousRate, delay and startTime are not declared here and come from Widget, along with
 * setRate, redrawIn, requestRedraw and getBounds.
 */
public class ItemScreen extends Widget {

    /**
     * The shared commands and FormItem2 setup run once, guarded by static flags, and
     * resetLayoutFlags clears two of those flags so the next constructor rebuilds the commands.
     * layoutMode takes defaultLayoutMode when the field is initialised, so setDefaultLayoutMode
     * only affects screens built later.
     */
    public ItemScreen(FormListener aListener, String aDialogType) {
        dialogType = aDialogType;
        if (!commandsBuilt) {
            initCommands(false);
        }
        if (!helpBuilt) {
            initHelpCommand(false);
        }

        if (!initDone) {
            FormItem2.init();
            initDone = true;
        }
        listener = aListener;
        backgroundIconId = initialIconId;

        // Mode 0 puts an image item first only when setSpecialItemId gave an id other than -1.
        // Modes 1 and 2 start with a title item built from the static titleText. Both go through
        // addItem with layout on, which only lays out if the screen is already shown.
        if (layoutMode == 0) { // standard
            if (specialItemId != -1) {
                specialItem = FormItem2.createImageItem(this, specialItemId, null, false);
                addItem(specialItem, true);
            }
        } else if (layoutMode == 1 || layoutMode == 2) {
            FormItem titleItem = TextItem2.create(this, titleText, layoutMode);
            addItem(titleItem, true);
        }
        extraObjects.removeAllElements();
        // One page scroll equals one line of the base font unless setPageSize changes it.
        pageSize = baseFont.getHeight();

        // The caching settings come from the ClientConfig that owns the MailStore. The image cache
        // is static, so the first screen built with caching on creates it and later screens reuse
        // it, whatever their own cacheSize.
        hasScrollBar = ((ClientConfig) MailStore.getInstance().getOwner()).useCache;
        cacheSize = ((ClientConfig) MailStore.getInstance().getOwner()).maxCacheSize;
        if (hasScrollBar && imageCache == null) {
            imageCache = new LruTableCache(cacheSize / 2, cacheSize, 0);
        }
    }

    /**
     * Lays the items out for the new size first, so that isItemVisible and scrollIntoView see the
     * new item bounds and viewport.
     */
    public final void setBounds(Rect aBounds) {
        bounds = aBounds;
        layoutItems(aBounds.getSize());
        if (focusItem != null) {
            // ensure the focused item is visible after laying out the new bounds
            //
            if (!isItemVisible(focusItem)) {
                scrollIntoView(focusItem);
            }
        }
    }

    /**
     * Stores the bounds without laying out; relayout has to follow for the items to use them.
     */
    public final void setBoundsAnimated(Rect aBounds, boolean animate) {
        bounds = aBounds;
    }

    /**
     * The natural size is the widest item by the sum of all item heights, grown to aSize where
     * that is larger (0 by 0 means content only), then clamped to the usable display. After laying
     * out at that size, the height becomes aItem's bottom plus one, so an aItem ending at y 119
     * gives a 120 px tall screen. If aItem is not in the list the height is 0.
     */
    public final void fitBounds(FormItem aItem, Size aSize) {
        FormItem current = firstItem;
        Size realSize = new Size();
        while (current != null) {
            Size itemSize = current.computeSize();
            realSize.width = Math.max(itemSize.width, realSize.width);
            realSize.height += itemSize.height;
            current = current.parent;
        }
        Size fitSize = new Size(realSize);

        // check incoming size
        boolean isAutoSize = aSize.width == 0 && aSize.height == 0;
        if (!isAutoSize) {
            // use largest between items and size
            if (aSize.width > 0 && aSize.width > fitSize.width) {
                fitSize.width = aSize.width;
            }
            if (aSize.height > 0 && aSize.height > fitSize.height) {
                fitSize.height = aSize.height;
            }
        }

        // limit to the usable display size
        Size maxSize = DisplayManager.getInstance().getUsableSize();

        fitSize.width = Math.min(maxSize.width, fitSize.width);
        fitSize.height = Math.min(maxSize.height, fitSize.height);

        layoutItems(fitSize);

        current = firstItem;
        int top = 0;
        while (current != null) {
            if (current == aItem) {
                top = current.getBounds().getBottom() + 1;
                break;
            }
            current = current.parent;
        }
        int overflowInset = 7;
        // When aItem's bottom lies beyond the fitted height, 7 px are added to the width, the same
        // amount layoutItems reserves beside the scrollbar when overflowing.
        if (top > fitSize.height) {
            fitSize.width += overflowInset;
        }
        Rect newBounds = new Rect(new Point(), new Size(fitSize.width, top));
        // Intersecting with the display keeps the final bounds within the usable size even after
        // the 7 px were added.
        setBounds(newBounds.intersection(new Rect(new Point(), maxSize)));

    }

    public final void clearListener() {
        listener = null;
    }

    public final void clearPaintItem() {
        paintItem = null;
    }
    /**
     * False mirrors x positions in layoutItems, moves the scrollbar to the left edge and shifts
     * the items 7 px right when overflowing.
     */
    private static boolean ltrLayout = false;

    /**
     * Only the property value "rtl" clears ltrLayout; any other value, or no property at all,
     * makes the layout left-to-right. Until this runs, ltrLayout keeps its initial false.
     */
    public static void detectLayout() {
        String layoutProp = System.getProperty("com.nokia.mid.ui.layout");
        if (!"ltr".equals(layoutProp) && "rtl".equals(layoutProp)) {
            ltrLayout = false;
        } else {
            ltrLayout = true;
        }
    }

    public static boolean isLtrLayout() {
        return ltrLayout;
    }

    /** The name the items' code uses for isLtrLayout: true draws from the left. */
    public static boolean isRtlLayout() {
        return ltrLayout;
    }

    /**
     * Rebuilds the menu only when the command actually changes; buildCommands moves it to the
     * front of the command list.
     */
    public final void setRightCommand(Command aCommand) {
        boolean changed = aCommand != rightCommand;
        rightCommand = aCommand;
        if (changed) {
            updateCommands();
        }
    }

    /**
     * Each of the two bit groups {4, 1, 8} and {16, 2, 32} gets a default when none of its bits is
     * set: 4 for the first group, 16 for the second. So 2 becomes 6, and 0 becomes 20, the field's
     * initial value. Of these bits, layoutItems reads only bit 1, which centres every item.
     */
    public final void setLayoutFlags(int flags) {
        if ((flags & 4) != 4 && (flags & 1) != 1 && (flags & 8) != 8) {
            flags = flags | 4;
        }
        if ((flags & 16) != 16 && (flags & 2) != 2 && (flags & 32) != 32) {
            flags = flags | 16;
        }
        layoutFlags = flags;
        if (DisplayManager.getInstance().contains(this)) {
            layoutItems(bounds.getSize());
        }
    }

    /**
     * With wrapping on, navigation that runs off one end of the list continues from the other end.
     */
    public final void enableWrap(boolean enable) {
        canWrap = enable;
    }

    public final Object getUserData() {
        return userData;
    }

    public final void setUserData(Object aUserData) {
        userData = aUserData;
    }

    /**
     * Drops all list heads and the focus, but leaves the items' own links, the timed and
     * text-input lists and the commands as they are. clearItems is the method that also unlinks
     * each item.
     */
    public final void reset() {
        backgroundIconId = -1;
        firstWideItem = null;
        firstNarrowItem = null;
        candidateItem = null;
        focusItem = null;
        lastItem = null;
        firstItem = null;
        itemCount = 0;
    }

    public final void resetIcon() {
        backgroundIconId = -1;
    }

    public final void addItems(FormItem[] items) {
        addItems(items, true);
    }

    /**
     * Chains the items after aParent in array order, each after the one before it. No layout runs
     * here, so relayout has to follow.
     */
    public final void insertItems(FormItem aParent, FormItem[] items, boolean layoutitems) {
        if (items.length < 1) {
            return;
        }

        FormItem parent = aParent;
        for (int index = 0; index < items.length - 1; index++) {
            FormItem current = items[index];
            insertAfter(parent, current, false);
            parent = current;
        }
        insertAfter(parent, items[items.length - 1], false);
    }

    /**
     * Only the last item triggers layout and initial focus, so a batch costs one layout pass; a
     * null or empty array does nothing.
     */
    public final void addItems(FormItem[] items, boolean layoutitems) {
        if (items == null || items.length < 1) {
            return;
        }

        for (int index = 0; index < items.length - 1; index++) {
            FormItem current = items[index];
            addItem(current, false);
        }
        addItem(items[items.length - 1], layoutitems);
    }

    public final void addItem(FormItem item) {
        addItem(item, true);
    }

    /**
     * Appends item at the end. A full-width item that arrives after the bottom block has started
     * is instead linked just before firstNarrowItem, or at the very front when nothing precedes
     * it, so the block stays at the end of the list. The method also records the first candidate,
     * the first wide item and the first narrow item (not full width, padding bit 32), and
     * registers timed items and text inputs. With layoutitems, it lays out and focuses the item if
     * nothing has focus and the item can take focus.
     */
    public final void addItem(final FormItem item, boolean layoutitems) {
        if (candidateItem == null && (item.isFullWidth() || item.isVisible2())) {
            candidateItem = item;
        }

        if (firstNarrowItem == null && !item.isFullWidth() && (item.getPadding() & 32) == 32) {
            firstNarrowItem = item;
        } else if (firstWideItem == null && item.isFullWidth()) {
            firstWideItem = item;
        }

        if (lastItem == null) {
            lastItem = item;
            firstItem = item;
        } else {
            if (item.isFullWidth() && firstNarrowItem != null) {
                FormItem p = firstNarrowItem.child;
                if (p == null) {
                    item.parent = firstItem;
                    firstItem.child = item;
                    firstItem = item;
                } else {
                    p.parent = item;
                    item.child = p;
                    item.parent = firstNarrowItem;
                    firstNarrowItem.child = item;
                }
            } else {
                lastItem.parent = item;
                item.child = lastItem;
                lastItem = item;
            }
        }

        itemCount++;

        // A timed item lowers the screen rate to its delay: delays 500 then 200 leave the rate at
        // 200. A rate of 0 or less counts as unset and takes the first delay.
        if (item.isTimed()) {
            if (!visibleItems.contains(item)) {
                visibleItems.addElement(item);
            }
            // shorten the tick rate if the item needs a faster one
            if ((item.getDelay() < rate) || (rate <= 0)) {
                setRate(item.getDelay());
            }
        }

        if (item instanceof TextInputItem) {
            mediaItems.addElement(item);
        }

        if (layoutitems) {
            relayout();
            if (focusItem == null && item.isVisible2()) {
                setFocus(item);
            }
        }
    }

    public final void insertAfter(FormItem aItem, FormItem newItem) {
        insertAfter(aItem, newItem, true);
    }

    /**
     * Links newItem right after aItem, between aItem and the item its parent link named, and moves
     * lastItem when aItem was last. firstWideItem and firstNarrowItem pass to newItem only when
     * they were the item that now follows it and newItem has the matching width kind. Unlike
     * addItem, this neither changes the rate nor sets focus. A null argument does nothing.
     */
    public final void insertAfter(FormItem aItem, FormItem newItem, boolean layoutitems) {
        if (aItem == null || newItem == null) {
            return;
        }

        FormItem parent = aItem.parent;

        if (newItem.isTimed()) {
            if (!visibleItems.contains(newItem)) {
                visibleItems.addElement(newItem);
            }
        }

        if (newItem instanceof TextInputItem) {
            mediaItems.addElement(newItem);
        }

        itemCount++;

        newItem.parent = parent;
        newItem.child = aItem;
        aItem.parent = newItem;
        if (parent != null) {
            parent.child = newItem;
        }

        if (aItem == lastItem) {
            lastItem = newItem;
        }

        if (parent == firstWideItem && newItem.isFullWidth()) {
            firstWideItem = newItem;
        }

        if (parent == firstNarrowItem && !newItem.isFullWidth()) {
            firstNarrowItem = newItem;
        }

        if (layoutitems) {
            relayout();
        }
    }

    /**
     * Compares with equals while walking the list, whereas removeItem matches by identity.
     */
    public final boolean containsItem(FormItem item) {
        boolean contains = false;
        FormItem current = firstItem;
        while (current != null) {
            if (current.equals(item)) {
                contains = true;
                break;
            }
            current = current.parent;
        }
        return contains;
    }

    public final void insertBefore(FormItem newItem, FormItem aItem) {
        insertBefore(newItem, aItem, true);
    }

    /**
     * Links newItem just before aItem, making it firstItem when aItem was first, and hands it
     * firstNarrowItem or firstWideItem from aItem when the width kind matches. Neither argument
     * may be null.
     */
    public final void insertBefore(FormItem newItem, FormItem aItem, boolean layoutitems) {
        newItem.parent = aItem;
        newItem.child = aItem.child;

        if (aItem.child != null) {
            aItem.child.parent = newItem;
        }

        aItem.child = newItem;

        if (aItem == firstItem) {
            firstItem = newItem;
        }

        if (aItem == firstNarrowItem && !newItem.isFullWidth()) {
            firstNarrowItem = newItem;
        }

        if (aItem == firstWideItem && newItem.isFullWidth()) {
            firstWideItem = newItem;
        }

        itemCount++;

        if (newItem.isTimed() && !visibleItems.contains(newItem)) {
            visibleItems.addElement(newItem);
        }

        if (newItem instanceof TextInputItem) {
            mediaItems.addElement(newItem);
        }

        if (layoutitems) {
            relayout();
        }
    }

    /**
     * Unlinks every item, detaches it from the screen and decrements itemCount once per item. It
     * then resets all heads and lists and rebuilds the commands, so no item command stays in the
     * menu.
     */
    public final void clearItems() {
        FormItem current = firstItem;
        FormItem last = null;
        while (current != null) {
            last = current;
            // The next item is read before last's links are cleared; clearing them first would end
            // the walk after one item.
            current.screen = null;
            current = current.parent;
            last.parent = null;
            last.child = null;
            last.link = null;
            last.previousItem = null;
            last.nextItem = null;
            itemCount--;
        }
        firstItem = null;
        lastItem = null;
        focusItem = null;
        candidateItem = null;
        firstWideItem = null;
        firstNarrowItem = null;
        paintItem = null;
        mediaItems.removeAllElements();
        visibleItems.removeAllElements();
        updateCommands();
    }

    public final void removeItemsAfter(FormItem aItem) {
        removeItemsAfter(aItem, null);
    }

    /**
     * Removes every item strictly between after and before, or everything after after when before
     * is null, then links the two together. Focus and candidate inside the removed range fall back
     * to after without any onDeselect call. firstNarrowItem becomes before, and firstWideItem
     * becomes before only when that is full width. The removed items stay attached to the screen
     * and no layout runs.
     */
    public final void removeItemsAfter(FormItem after, FormItem before) {
        // paintItem may point into the removed range, so the next paint starts again from
        // firstItem.
        paintItem = null;
        if (after != null) {
            FormItem current = after.parent;
            FormItem last = null;
            while (current != null && current != before) {
                last = current;
                if (current == candidateItem) {
                    candidateItem = after;
                }
                if (last == focusItem) {
                    focusItem = after;
                }
                if (last == firstNarrowItem) {
                    firstNarrowItem = before;
                }
                if (last == firstWideItem) {
                    firstWideItem = (before != null && before.isFullWidth()) ? before : null;
                }
                current = current.parent;
                if (visibleItems.contains(last)) {
                    visibleItems.removeElement(last);
                }
                if (mediaItems.contains(last)) {
                    mediaItems.removeElement(last);
                }
                itemCount--;
                last.parent = null;
                last.child = null;
                last.nextItem = null;
                last.previousItem = null;
            }

            if (before == null) {
                lastItem = after;
            }
            after.parent = before;
            if (before != null) {
                before.child = after;
            }
        }
    }

    /**
     * Removes with a redraw, then scrolls to the top; setScrollOffset needs at least one item left
     * in the list.
     */
    public final void removeAndScrollTop(FormItem item) {
        if (item != null) {
            removeItem(item, true);
            setScrollOffset(0);
        }
    }

    /**
     * Does nothing unless item is in the list, matched by identity. If it has focus, focus moves
     * to the next item, or to the previous one when it was last; when that neighbour cannot take
     * focus the screen ends with none. Each head pointer that named item moves to a neighbour, and
     * item is cut out of the list and out of its nextItem/previousItem chain. With
     * forceItemRedraw, a layout and redraw follow.
     */
    public final void removeItem(FormItem item, boolean forceItemRedraw) {
        if (item == null) {
            return;
        }

        boolean contains = false;
        FormItem current = firstItem;
        while (current != null) {
            if (current == item) {
                contains = true;
                break;
            }
            current = current.parent;
        }

        if (!contains) {
            return;
        }

        if (focusItem == item) {
            setFocus(null);
            if (item.parent != null) {
                setFocus(item.parent);
            } else if (item.child != null) {
                setFocus(item.child);
            }
        }
        if (item == null) {
            return;
        }

        if (item.parent != null) {
            item.parent.child = item.child;
        }
        if (item.child != null) {
            item.child.parent = item.parent;
        }
        if (firstNarrowItem == item) {
            // The next item still belongs to the bottom block; when item was the last one,
            // firstNarrowItem becomes null.
            firstNarrowItem = item.parent;
        }

        if (firstItem == item) {
            firstItem = item.parent;
        }
        if (lastItem == item) {
            lastItem = item.child;
        }

        if (firstWideItem == item) {
            if (item.parent != null && item.parent.isFullWidth()) {
                firstWideItem = item.parent;
            } else {
                firstWideItem = null;
            }
        }

        if (candidateItem == item) {
            if (item.parent != null) {
                candidateItem = item.parent;
            } else {
                candidateItem = item.child;
            }
        }

        item.parent = null;
        item.child = null;

        if (visibleItems.contains(item)) {
            visibleItems.removeElement(item);
        }
        if (mediaItems.contains(item)) {
            mediaItems.removeElement(item);
        }

        // These take item's two neighbours in the nextItem/previousItem chain so they can be
        // linked to each other below.
        FormItem prev = item.nextItem;
        FormItem next = item.previousItem;

        if (prev != null) {
            prev.previousItem = next;
        }
        if (next != null) {
            next.nextItem = prev;
        }

        item.nextItem = null;
        item.previousItem = null;

        itemCount--;
        if (forceItemRedraw) {
            relayout(false);
            requestRedraw();
        }
    }

    /**
     * Focuses the first item, searching from firstItem toward lastItem, whose isVisible2() is
     * true; with none, the focus stays as it is. The list must not be empty.
     */
    public final void processFocusPass() {
        FormItem current = firstItem;
        while (!current.isVisible2()) {
            if (current != lastItem && current.parent != null) {
                current = current.parent;
            } else {
                break;
            }
        }
        if (current.isVisible2()) {
            setFocus(current);
        }
    }

    /**
     * Returns item when its isVisible2() is true. Otherwise it uses the forward search result when
     * that result has a following item, or else the result of a search backward toward firstItem.
     * The backward result can itself fail isVisible2() when nothing before item passes it.
     */
    public final FormItem findSelectable(FormItem item) {
        if (item.isVisible2()) {
            return item;
        }
        FormItem current = item;
        FormItem last = null;
        while (!current.isVisible2()) {
            if (current != lastItem && current.parent != null) {
                current = current.parent;
            } else {
                break;
            }
        }
        last = current;
        if (last.parent != null) {
            return last;
        }
        current = item;
        while (!current.isVisible2()) {
            if (current != firstItem && current.child != null) {
                current = current.child;
            } else {
                break;
            }
        }
        last = current;
        return last;
    }

    /**
     * Returns the first item whose getLink() equals aName, or null when none matches or aName is
     * null.
     */
    public final FormItem findItemByName(String aName) {
        if (aName == null) {
            return null;
        }
        FormItem current = firstItem;
        while (current != null) {
            if (aName.equals(current.getLink())) {
                break;
            }
            current = current.parent;
        }
        if (current != null && aName.equals(current.getLink())) {
            return current;
        }
        return null;
    }

    /**
     * Also sends event 32 to the listener, the same event onChange sends when focus changes.
     */
    public final boolean focusItemByName(String aName) {
        if (aName == null) {
            return false;
        }
        boolean found = false;
        FormItem item;
        if ((item = findItemByName(aName)) != null) {
            setFocus(item);
            found = true;
            if (listener != null) {
                listener.onItemEvent(item, 32);
            }
        }
        return found;
    }

    /**
     * Sends code -2 through onChange without tracking, so it navigates like that key but never
     * arms a repeat.
     */
    public final void moveBackward(boolean update) {
        onChange(-2, false);
    }

    /**
     * Deselects the focused item with code -2, hiding it first if it is a text input, and drops
     * the focus. It refreshes the old item's cache key when caching is on and tells the listener
     * with event 1 and a null item.
     */
    private void clearFocus() {
        menuOpen = false;
        FormItem item = focusItem;
        if (focusItem != null) {
            if (focusItem instanceof TextInputItem) {
                ((TextInputItem) focusItem).onVisibilityChanged(false);
            }
            focusItem.onDeselect(-2);
        }
        focusItem = null;

        if (hasScrollBar && item != null && item.isCacheable()) {
            item.refreshCacheKey();
        }

        if (listener != null) {
            listener.onItemEvent(null, 1);
        }
    }

    /**
     * A null item clears the focus. An item whose isVisible2() is true gets the focus after the
     * old one is deselected, becomes the navigation candidate and is scrolled into view. Any other
     * item leaves the focus unchanged, though previousFocusItem is still set to the current focus.
     * Only a real change refreshes both cache keys, rebuilds commands and redraws.
     */
    public final void setFocus(FormItem item) {
        if (item == focusItem) {
            return;
        }
        previousFocusItem = focusItem;
        if (item == null) {
            clearFocus();
        } else if (item.isVisible2()) {
            if (focusItem != null) {
                if (focusItem instanceof TextInputItem) {
                    ((TextInputItem) focusItem).onVisibilityChanged(false);
                }
                focusItem.onDeselect(-2);
            }
            focusItem = item;
            candidateItem = item;
            menuOpen = false;
            item.onSelect(-2);
            scrollIntoView(focusItem);
        }
        if (previousFocusItem != focusItem) {
            if (hasScrollBar) {
                if (previousFocusItem != null && previousFocusItem.isCacheable()) {
                    previousFocusItem.refreshCacheKey();
                }
                if (focusItem != null && focusItem.isCacheable()) {
                    focusItem.refreshCacheKey();
                }
            }

            updateCommands();
            requestRedraw();
        }
    }

    /**
     * Only full-width items scroll, because other items are painted without the scroll offset.
     * While the screen is not shown, the item is kept in deferredFocus and onTick(1) scrolls to it
     * later.
     */
    public final void scrollIntoView(FormItem item) {
        if (DisplayManager.getInstance().contains(this)) {
            if (item != null && item.isFullWidth()) {
                scrollToRect(item.getBounds());
            }
        } else {
            deferredFocus = item;
        }
    }

    public final FormItem getFocusItem() {
        return focusItem;
    }

    public final FormItem getPreviousFocusItem() {
        return previousFocusItem;
    }

    public final FormItem getLastItem() {
        return lastItem;
    }

    public final FormItem getFirstItem() {
        return firstItem;
    }

    /**
     * Sums the item heights, so it equals the laid-out content height only when each item sits on
     * a line of its own.
     */
    public final int getTotalHeight() {
        int height = 0;
        FormItem current = firstItem;
        while (current != null) {
            height += current.getBounds().height;
            current = current.parent;
        }
        return height;
    }

    public final int getItemCount() {
        return itemCount;
    }

    public final void setIconId(int aIconId) {
        backgroundIconId = aIconId;
    }

    /** The command of the select key while the focused item has none of its own; null for none. */
    public final void setCommand(Command aCommand) {
        selectCommand = aCommand;
    }

    public final Object addExtraObject(Object aObject) {
        return (addExtraObject(aObject, true));
    }

    /**
     * Vector allows duplicates, so adding the same command twice lists it twice, and
     * removeExtraObject takes out one copy per call.
     */
    public final Object addExtraObject(Object aObject, boolean update) {
        extraObjects.addElement(aObject);
        if (update) {
            updateCommands();
        }

        return aObject;
    }

    public final void removeExtraObject(Object aObject) {
        removeExtraObject(aObject, true);
    }

    public final void removeExtraObject(Object aObject, boolean update) {
        if (aObject == null) {
            return;
        }

        if (extraObjects.contains(aObject)) {
            extraObjects.removeElement(aObject);
        }

        if (update) {
            updateCommands();
        }
    }

    /** Shows or hides a command among the form's own. */
    public final void setItemVisible(Object aObject, boolean visible) {
        if (!visible) {
            removeExtraObject(aObject);
        } else if (!hasExtraObject(aObject)) {
            addExtraObject(aObject);
        }
    }

    public final boolean hasExtraObject(Object aObject) {
        if (aObject == null) {
            return false;
        }

        if (extraObjects.contains(aObject)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks from the end, so removing an element does not shift the ones still to be checked.
     */
    public final void removeNullExtras() {
        for (int index = extraObjects.size() - 1; index >= 0; index--) {
            Object command = extraObjects.elementAt(index);
            if (command == null) {
                extraObjects.removeElementAt(index);
            }
        }
    }

    /**
     * The left command goes into the menu vector passed to the root's showMenu, after the focused
     * item's default command.
     */
    public final Command setLeftCommand(Command aCommand) {
        return setLeftCommand(aCommand, true);
    }

    public final Command setLeftCommand(Command aCommand, boolean update) {
        leftCommand = aCommand;
        if (update) {
            updateCommands();
        }
        return aCommand;
    }

    /**
     * Each call takes the next value of commandCounter, starting at 50, as the priority, so
     * commands made by one screen get distinct priorities.
     */
    public final Command createCommand(String label) {
        return new Command(label, Command.SCREEN, commandCounter++);
    }

    /** A new command, shown among the form's own. */
    public final Command createMenuCommand(String label) {
        return (Command) addExtraObject(createCommand(label));
    }

    public static Command createCommand(String label, int command) {
        return new Command(label, Command.SCREEN, command);
    }

    public static Command createCommand(String label, String shortLabel, int command) {
        return new Command(label, shortLabel, Command.SCREEN, command);
    }

    /**
     * The back commands built here have type Command.ITEM; createExitCommand is the one that uses
     * Command.BACK.
     */
    public final Command createBackCommand(String label) {
        return new Command(label, Command.ITEM, commandCounter++);
    }

    public static Command createBackCommand(String label, int command) {
        return new Command(label, Command.ITEM, command);
    }

    public final Command createBackCommand(String label, String shortLabel) {
        return new Command(label, shortLabel, Command.ITEM, commandCounter++);
    }

    public static Command createBackCommand(String label, String shortLabel, int command) {
        return new Command(label, shortLabel, Command.ITEM, command);
    }

    public final Command createExitCommand(String label) {
        return new Command(label, Command.BACK, commandCounter++);
    }

    /**
     * Removes the screen's own commands, the key bindings and the left command; rightCommand and
     * selectCommand stay.
     */
    public final void clearCommands() {
        extraObjects.removeAllElements();
        if (keyCommands != null) {
            keyCommands.clear();
        }
        leftCommand = null;
        updateCommands();
    }

    /**
     * Paints under paintLock, so setScrollOffset cannot change the offset mid-frame. The order is
     * background, optional centred icon, the moving focus frame while animating, the items, and
     * then the scrollbar when overflowing. Full-width items are moved up by scrollOffset and
     * clipped to the viewport, while other items are drawn at their own bounds.
     */
    public final void paint(Graphics g) {
        synchronized (paintLock) {
            Rect oldClip = new Rect(g.getClipX(), g.getClipY(),
                    g.getClipWidth(), g.getClipHeight());
            if (hasFocusColor) {
                g.setColor(focusColor);
            } else {
                g.setColor(backgroundColor);
            }
            // Progress dialogs always clear the whole screen; other screens, once a frame has set
            // paintItem, clear only from the viewport top down.
            boolean isProgressDialog = "ProgressDialog".compareTo(dialogType) == 0;

            if (paintItem != null && isProgressDialog == false) {
                g.fillRect(0, viewport.y, bounds.width, bounds.height - viewport.y);
            } else {
                g.fillRect(0, 0, bounds.width, bounds.height);
            }

            // The icon is drawn only while the content fits, 15 px below the centre of the bounds
            // and clipped to the viewport, and the previous clip is restored afterwards.
            if (!overflowing && backgroundIconId != -1) {
                Rect saveclip = new Rect(g.getClipX(), g.getClipY(),
                        g.getClipWidth(), g.getClipHeight());
                g.setClip(viewport.x, viewport.y, viewport.width, viewport.height);
                Image image = IconCache.getIcon(backgroundIconId);
                g.drawImage(image, bounds.getCenter().x, bounds.getCenter().y + 15, Graphics.HCENTER | Graphics.VCENTER);
                g.setClip(saveclip.x, saveclip.y, saveclip.width, saveclip.height);
            }

            // The focus frame moves between scrollFrom and scrollTo: each corner moves by
            // scrollStep percent of the difference between the two items' corners, so a 50 px
            // difference gives 20 px at step 40. Both rects are first moved by the scroll offset.
            if (scrolling) {
                Rect fromBounds = scrollFrom.getBounds().offsetBy(0,
                        -scrollOffset);
                Rect toBounds = scrollTo.getBounds().offsetBy(0, -scrollOffset);

                final int step = scrollStep;

                Rect newBounds = new Rect();
                // interpolate position
                Point dp = fromBounds.getPosition();
                Point sp = toBounds.getPosition();

                Point deltap = dp.difference(sp);
                deltap.x = (deltap.x * step) / 100;
                deltap.y = (deltap.y * step) / 100;
                Point position = dp.sum(deltap);
                final int deltaX = position.x - newBounds.x;
                final int deltaY = position.y - newBounds.y;
                newBounds.x = position.x;
                newBounds.y = position.y;
                newBounds.width -= deltaX;
                newBounds.height -= deltaY;

                // interpolate size
                dp = fromBounds.getBottomRight();
                sp = toBounds.getBottomRight();

                deltap = dp.difference(sp);
                deltap.x = (deltap.x * step) / 100;
                deltap.y = (deltap.y * step) / 100;
                Point size = dp.sum(deltap);
                final int deltaW = size.x - newBounds.getRight();
                final int deltaH = size.y - newBounds.getBottom();
                newBounds.width += deltaW;
                newBounds.height += deltaH;

                Rect rect = newBounds;

                int overflowXShift = 7;
                int shiftX = (!ltrLayout && overflowing) ? overflowXShift : 0;
                FormItem2.paintFrame(g, rect.x + shiftX, rect.y, rect.width, rect.height, true,
                        false);
            }

            g.setColor(itemColor);

            // When overflowing, painting starts from last frame's paintItem instead of firstItem.
            // It walks forward past items ending above scrollOffset, or backward while earlier
            // items still start at or below it, and then one step further back.
            FormItem current = firstItem;
            if (paintItem != null && overflowing && paintEnabled) {
                current = paintItem;
                final int from = scrollOffset + 0 * viewport.y;
                final boolean forward = (current.getBounds().getBottom() < from);
                if (forward) {
                    while (current.parent != null && current.parent.getBounds().getBottom() < from) {
                        current = current.parent;
                    }
                } else {
                    while (current.child != null && current.child.getBounds().y >= from) {
                        current = current.child;
                    }
                    if (current.child != null) {
                        current = current.child;
                    }
                }
            }
            boolean fullWidth = false;
            // once a selectable item has been met, the following items are shifted too
            boolean hasFocusedItemVisible = false;
            paintItem = null;
            while (current != null) {
                Rect rect = current.getBounds();
                fullWidth = current.isFullWidth();
                if (fullWidth) {
                    rect = current.getBounds().offsetBy(0, -scrollOffset);
                }

                if (current.isVisible2()) {
                    hasFocusedItemVisible = true;
                }

                int overflowInset = 7;
                // when a page overflows, the items are shifted past the scroll pad
                if (!ltrLayout && overflowing && hasFocusedItemVisible) {
                    rect = rect.offsetBy(overflowInset, 0);
                }
                // skip items without height at the top
                if (rect.y == rect.getBottom()
                        && rect.y == 0) {
                    current = current.parent;
                    continue;
                }
                // stop the traverse when there is no item to put on screen
                if (rect.y > bounds.getBottom()) {
                    break;
                }

                // ignore items that are above the top of the screen
                if (rect.y + rect.height < 0) {
                    current = current.parent;
                    continue;
                }

                // paintItem was reset before the loop, so it ends up as the first item this frame
                // actually draws, the start for the next frame.
                if (paintItem == null) {
                    paintItem = current;
                }

                if (fullWidth) {
                    g.clipRect(viewport.x, viewport.y, viewport.width,
                            viewport.height);
                }

                // translate graphic context
                Point position = rect.getPosition();
                // yOffset comes from the vertical centring pass in layoutItems and is undone in
                // the reverse translate below.
                g.translate(position.x, position.y + current.yOffset);

                boolean focused = false;
                focused = focusItem == current && !scrolling;
                // Items of types 10 and 12 are drawn focused when any item in their
                // previousItem/nextItem chain has focus, found by walking to the chain's start and
                // then along it. No item is drawn focused while the frame animation runs.
                if (!focused && (current.getType() == 10 || current.getType() == 12)) {
                    FormItem item = current;
                    while (item.previousItem != null) {
                        item = item.previousItem;
                    }
                    while (item != null) {
                        if (focusItem == item) {
                            focused = true;
                            break;
                        }
                        item = item.nextItem;
                    }
                    focused = focused && !scrolling;
                }

                // With caching on, items other than types 10 and 12 paint through paintWithCache.
                boolean isSmallItem = current.getType() == 10 || current.getType() == 12;
                if (!hasScrollBar || isSmallItem) {
                    // paint the item
                    current.paint(g, focused, false);
                } else {
                    current.paintWithCache(g, focused, false);
                }

                // reset the translate
                g.translate(-position.x, -position.y - current.yOffset);

                if (fullWidth) {
                    g.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
                }
                current = current.parent;
            }
            g.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
            // The 5 px track runs down the viewport at the right edge in ltr layout, and at x 0
            // otherwise. The thumb starts at the viewport top plus height × scrollOffset /
            // contentHeight and is height² / contentHeight long, at least 5. With a 200 px
            // viewport, 800 px of content and offset 300, it starts 75 px down and is 50 px long.
            if (overflowing && contentSize.height > 0) {
                // scrollbar
                Rect viewportRect = null;
                int scrollShift = 0;
                if (ltrLayout) {
                    viewportRect = new Rect(bounds.width - 5,
                            viewport.y, 5, viewport.height);

                } else {
                    viewportRect = new Rect(scrollShift, viewport.y,
                            5, viewport.height);
                }
                int from = viewportRect.y + (viewportRect.height * scrollOffset) / contentSize.height;
                int delta = viewportRect.height * viewportRect.height / contentSize.height;

                int scrollBarAdjust = 1;
                // A thumb ending exactly at the track's getBottom() is moved down 1 px.
                if (from + delta == viewportRect.getBottom()) {
                    from++;
                }

                // draw background of scrollbar
                g.setColor(scrollTrackColor);
                g.fillRect(viewportRect.x, viewportRect.y, viewportRect.width, viewportRect.height);

                // keep the thumb visible even for very long content
                int minHeight = 5;
                int adjustDelta = Math.max(minHeight, delta);

                // draw thumb of scrollbar
                g.setColor(scrollThumbColor);
                int shiftX = 0;
                if (ltrLayout) {
                    shiftX = 1;
                }
                g.fillRoundRect(viewportRect.x + shiftX, from, viewportRect.width - scrollBarAdjust, adjustDelta, 2, 2);
            }
            // restore the graphic context
            g.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
            // setScrollOffset sets needsRepaint, so the text-input update runs once, after the
            // frame drawn with the new offset.
            if (needsRepaint) {
                needsRepaint = false;
                updateMediaItems();
            }
        }
    }

    /**
     * Items that are not full width must lie inside the screen bounds. Full-width items, moved by
     * the scroll offset and by 7 px outside ltr layout, must lie inside the viewport.
     */
    public final boolean isItemVisible(FormItem aItem) {
        if (aItem == null) {
            return false;
        }
        boolean visible = false;
        if (!aItem.isFullWidth()) {
            visible = bounds.contains(aItem.getBounds());
        } else {
            // when not in ltr layout the scroll pad shifts the items to the right
            int overflowXShift = 7;
            int inset = ltrLayout ? 0 : overflowXShift;

            Rect itemOffsetRect = aItem.getBounds().offsetBy(inset,
                    -scrollOffset);
            visible = viewport.contains(itemOffsetRect);
        }
        return visible;
    }

    /**
     * Returns at once while c.getInstance().isNavigating() is true, and outside ltr layout it
     * swaps codes -3 and -4. The key then goes in turn to the root, the focused item's
     * acceptKeyUp, the root's key commands, the circular-screen actions and finally navigation.
     * When it was handled earlier or there is no candidate, the only thing left is rebuilding the
     * commands.
     */
    public final synchronized void onChange(int repeat, boolean track) {
        if (c.getInstance().isNavigating()) {
            return;
        }

        int key = repeat;
        if (!ltrLayout) {
            if (repeat == -4) {
                key = -3;
            } else if (repeat == -3) {
                key = -4;
            }
        }
        // When the root consumes the key, the root is reset and nothing else sees the key.
        if (DisplayManager.getInstance().getRoot().handleKey(key)) {
            DisplayManager.getInstance().getRoot().reset();
            return;
        }

        // decide whether holding the key down repeats it
        boolean directRepeat = false;
        // For focused items of types 16, 2, 3 and 4, codes -8, -7 and 10000 repeat only while the
        // item's text is empty. Otherwise a key repeats when an item has focus and the key is none
        // of -6, -7, -5 and 10000, or when it is -1 to -4 even without focus.
        if ((focusItem != null)
                && (focusItem.type == 16
                || focusItem.type == 2
                || focusItem.type == 3 || focusItem.type == 4)
                && (key == -8 || key == 10000 || key == -7)) {
            String text = ((FormItem2) focusItem).getText();
            if (StringUtils.isEmpty(text)) {
                directRepeat = true;
            }
        } else if ((focusItem != null)
                && (key != -6 && key != -7 && key != -5 && key != 10000)
                || key == -3
                || key == -1
                || key == -2
                || key == -4) {
            directRepeat = true;
        }

        // A tracked repeatable key arms the repeat: onStart feeds it to onKey once keyDeadline,
        // 200 ms ahead, has passed. The rate is set to 200 when it was 0 or slower, and a second
        // press while one is armed leaves the first one in place.
        if (directRepeat && track) {
            synchronized (timerLock) {
                if (!keyPending) {
                    keyPending = true;

                    if (rate == 0 || rate > 200) {
                        setRate(200);
                    }
                    final long now = System.currentTimeMillis();
                    keyDeadline = now + 200;
                    System.currentTimeMillis();
                    pendingKey = key;
                }
            }
        }

        boolean handled = false;

        lastKeyCode = key;
        System.currentTimeMillis();
        if (focusItem != null) {
            handled = focusItem.acceptKeyUp(key);
            if (handled) {
                updateCommands();
            }
        }

        // pass key commands to form listener
        Command key2command = null;
        // The root maps the key to a command, using the bindings buildCommands passed to it. A
        // menu command opens the root menu; any other command goes to the focused item and then to
        // the listener.
        if (!handled && (key2command = DisplayManager.getInstance().getRoot().getCommandForKey(key)) != null) {
            handled = true;
            if (DisplayManager.getInstance().getRoot().isMenuCommand(key2command)) {
                DisplayManager.getInstance().getRoot().openMenu(this);
            } else if ((focusItem == null || !focusItem.handleCommand(key2command)) && listener != null) {
                listener.onCommand(key2command, focusItem, this);
            }
        }

        if (!handled && candidateItem != null) {

            FormItem aOldItem = focusItem;
            final FormItem oldCandidate = candidateItem;

            final boolean forward = key == -1
                    || key == -3;
            // On a circular screen, -3 closes the screen when the root has one before it. Code -5
            // opens the focused item's sub menu whenever the root reports containing that item,
            // and -4 does so only on a circular screen.
            if (circular && key == -3) {
                if (DisplayManager.getInstance().getRoot().hasPreviousScreen(this)) {
                    DisplayManager.getInstance().getRoot().removeScreen(this);
                    return;
                }
            } else if ((circular && key == -4 || key == -5)
                    && DisplayManager.getInstance().getRoot().containsItem(this, focusItem)) {
                DisplayManager.getInstance().getRoot().openSubMenu(this, focusItem);
                return;
            }
            // navigation keys
            if (key == -3 || key == -1 || key == -2
                    || key == -4) {
                // The candidate falls back to the visible focused item when it does not lie ahead
                // of it in the direction of travel, so navigation starts from the focus.
                if (focusItem != null
                        && focusItem.isFullWidth() && isItemVisible(focusItem)) {
                    if (!forward && candidateItem.getBounds().y <= focusItem.getBounds().y) {
                        candidateItem = focusItem;
                    } else if (forward && candidateItem.getBounds().y > focusItem.getBounds().y) {
                        candidateItem = focusItem;
                    }
                }

                // Without focus, the first key press only focuses the first item whose
                // isVisible2() is true, if there is one.
                if (focusItem == null) {
                    FormItem current = firstItem;
                    while (!current.isVisible2()) {
                        if (current != lastItem && current.parent != null) {
                            current = current.parent;
                        } else {
                            break;
                        }
                    }
                    if (current.isVisible2()) {
                        processFocusPass();
                        updateCommands();
                        requestRedraw();
                        return;
                    }
                }

                boolean traverse = false;

                // While the candidate is on screen and has a previousItem link (codes -1 and -3)
                // or a nextItem link (codes -2 and -4), the search keeps stepping with
                // nextSelectable; otherwise it takes a single step.
                FormItem item = candidateItem;
                while ((forward && item.previousItem != null || !forward && item.nextItem != null)
                        && isItemVisible(item)) {
                    item = nextSelectable(key, item);
                    traverse = true;
                }
                if (!traverse) {
                    item = nextSelectable(key, item);
                }

                // A step stops on an item whose isVisible2() is true, which then gets focus, or on
                // a full-width item past the viewport edge, which scrolls one page instead. Toward
                // firstItem, offset 30 with pageSize 14 becomes 16, never below 0. Toward
                // lastItem, the offset grows by pageSize up to the last scrolling item's bottom
                // minus the viewport bottom. Any other item is stepped over.
                while (item != null) {
                    boolean itemVisibleEnd = false;
                    if (item.isVisible2()) {
                        itemVisibleEnd = true;
                    } else if (item.isFullWidth()) {
                        if (forward) {
                            int fromY = item.getBounds().y
                                    - scrollOffset;
                            if (fromY < viewport.y) {
                                int toY = Math.max(scrollOffset - pageSize, 0);
                                setScrollOffset(toY);
                                itemVisibleEnd = true;
                            }
                        } else {
                            int fromY = item.getBounds().getBottom()
                                    - scrollOffset;
                            if (fromY > viewport.getBottom()) {
                                // The limit counts only the scrolling items, ending with the item
                                // before firstNarrowItem.
                                FormItem tmp = (firstNarrowItem == null) ? lastItem
                                        : firstNarrowItem.child;
                                int contentHeight = tmp.getBounds().getBottom() + 1;
                                int toY = scrollOffset + pageSize;
                                int max = contentHeight - viewport.getBottom()
                                        + 1;
                                setScrollOffset(Math.min(toY, max));
                                itemVisibleEnd = true;
                            }
                        }
                    }

                    if (!itemVisibleEnd) {
                        item = nextSelectable(key, item);
                        continue;
                    }
                    candidateItem = item;
                    if (item.isVisible2()) {
                        setFocus(item);
                    }

                    break;
                }

                // With wrapping on, a search that ran off the list restarts from lastItem (codes
                // -1 and -3) or from firstItem with the offset reset to 0. It then steps until an
                // item that can take focus is found.
                if (item == null && canWrap) {
                    if (forward) {
                        item = lastItem;
                    } else {
                        item = firstItem;
                        setScrollOffset(0);
                    }
                    requestRedraw();

                    while (item != null) {
                        if (item.isVisible2()) {
                            candidateItem = item;
                            setFocus(item);
                            break;
                        } else {
                            item = nextSelectable(key, item);
                            continue;
                        }
                    }

                }
                // setFocus already passed -2 to onDeselect and onSelect; here they are called
                // again with the actual key code. The listener then gets event 32 with the first
                // avatar item on screen.
                if (aOldItem != focusItem) {
                    if (aOldItem != null) {
                        aOldItem.onDeselect(key);
                    }
                    if (focusItem != null) {
                        focusItem.onSelect(key);
                    }
                    if (listener != null) {
                        listener.onItemEvent(findMediaItem(), 32);
                    }
                }

            }
            // Whenever the candidate changed, even without a focus change, a full-width candidate
            // is scrolled into the viewport and the commands are rebuilt.
            if (oldCandidate != candidateItem) {
                if (candidateItem.isFullWidth()) {
                    scrollToRect(candidateItem.getBounds());
                }
                updateCommands();
            }
        } else {
            updateCommands();
        }
    }

    /**
     * The focused item gets the command first; the listener sees it only when nothing has focus or
     * the item declines it.
     */
    protected final void routeCommand(Command aCommand) {
        // send command
        FormItem item = focusItem;
        if (item == null || !item.handleCommand(aCommand)) {
            if (listener != null) {
                listener.onCommand(aCommand, item, this);
            }
        }
    }

    /**
     * Takes one step: codes -1 and -3 follow child toward firstItem, and -2 and -4 follow parent
     * toward lastItem; any other code, or no neighbour, gives null. For -1 the step continues
     * while the current result lies at or below item and to its right, its preferred-width bit 2
     * is clear, and the item before it has isVisible2() true. -2 works the same way in the other
     * direction. A step that moves asks startScroll to animate the frame.
     */
    private FormItem nextSelectable(int aLastKey, FormItem aItem) {
        if (aItem == null) {
            return null;
        }
        FormItem next = null;
        FormItem item = aItem;
        if (-3 == aLastKey && item.child != null) {
            next = item.child;
        } else if (-1 == aLastKey && item.child != null) {
            next = item.child;
            while (next.child != null && next.child.isVisible2() && (next.getPreferredSize().width & 2) != 2 && next.getBounds().y >= item.getBounds().y && next.getBounds().x > item.getBounds().x) {
                next = next.child;
            }
        } else if (-4 == aLastKey && item.parent != null) {
            next = item.parent;
        } else if (-2 == aLastKey && item.parent != null) {
            next = item.parent;
            while (next.parent != null && next.parent.isVisible2() && (next.getPreferredSize().width & 2) != 2 && next.getBounds().y <= item.getBounds().y && next.getBounds().x < item.getBounds().x) {
                next = next.parent;
            }
        }

        if (next != aItem) {
            startScroll(aItem, next);
        }

        return next;
    }

    /**
     * Animates only between two items that both have needsLayout set. The step starts at 40
     * percent and the rate drops to 25 ms; onStart adds 40 per step, so the frame arrives in three
     * steps: 40, 80 and 100.
     */
    private synchronized void startScroll(FormItem from, FormItem to) {
        if (from == null || to == null) {
            return;
        }

        if (!from.needsLayout || !to.needsLayout) {
            return;
        }
        scrollStep = SCROLL_INCREMENT;
        scrolling = true;
        scrollStartTime = System.currentTimeMillis();
        scrollFrom = from;
        scrollTo = to;
        setRate(SCROLL_INTERVAL);
    }

    /**
     * Serves a repeated key. The focused item gets acceptKeyRepeat first, and otherwise the key
     * goes back through onChange with tracking, but only while a listener is set.
     */
    protected final synchronized void onKey(int key) {
        boolean handled = false;
        if (focusItem != null) {
            handled = focusItem.acceptKeyRepeat(key);
        }
        if (!handled) {
            if (listener != null) {
                onChange(key, true);
            }
        }
    }

    public final synchronized void onRelease(int aKey) {
        synchronized (timerLock) {
            clearKeyPending(aKey);
        }
    }

    /**
     * Disarms the repeat and resets pendingKey to its idle value under timerLock, then passes the
     * key to the focused item's acceptKeyDown outside the lock.
     */
    public final void clearKeyPending(int key) {
        synchronized (timerLock) {
            // stop timer
            keyPending = false;
            keyDeadline = -1;
            pendingKey = 10000;
        }
        if (focusItem != null) {
            focusItem.acceptKeyDown(key);
        }

    }

    /**
     * Works in order: it advances the focus-frame animation, refreshes timed items whose deadline
     * passed, serves a held key, and moves the delayed-event start time.
     */
    protected final synchronized void onStart() {
        final long now = System.currentTimeMillis();

        long scrollDelta = now - scrollStartTime;

        // advance the scroll animation
        //
        if (scrolling && scrollDelta > SCROLL_INTERVAL) {

            @SuppressWarnings("unused")
            int y0 = 0;
            @SuppressWarnings("unused")
            int y2 = 0;
            @SuppressWarnings("unused")
            int dy = 0;

            // Only calls more than 25 ms apart advance a step. The redraw covers the union of both
            // items' bounds, moved by the scroll offset, and by 7 px outside ltr layout when
            // overflowing.
            scrollStartTime = now;

            scrollStep += SCROLL_INCREMENT;
            if (scrollStep >= 100) {
                scrollStep = 100;
            }
            final Rect fromBounds = scrollFrom.getBounds();
            final Rect toBounds = scrollTo.getBounds();

            Rect bounds = fromBounds;
            if (fromBounds.equalsRect(toBounds)) {
                bounds = new Rect(fromBounds);
            } else {
                int left = Math.min(fromBounds.x, toBounds.x);
                int top = Math.min(fromBounds.y, toBounds.y);
                int right = Math.max(fromBounds.getRight(), toBounds.getRight());
                int bottom = Math.max(fromBounds.getBottom(),
                        toBounds.getBottom());
                bounds = new Rect(left, top, right - left + 1, bottom - top + 1);
            }
            bounds = bounds.offsetBy(0, -scrollOffset);
            // shift past the scroll pad when overflowing outside ltr layout
            //
            if (!ltrLayout && overflowing) {
                bounds = bounds.offsetBy(7, 0);
            }
            super.redrawIn(bounds);

            // At 100 percent the animation ends and the rate saved in previousRate comes back.
            if (scrollStep >= 100) {
                scrollFrom = null;
                scrollTo = null;
                scrolling = false;
                scrollStartTime = 0;
                setRate(previousRate);
            }
        }

        // iterate over timed items and update if necessary
        //
        final int timed = visibleItems.size();
        for (int index = 0; index < timed; index++) {
            FormItem item = (FormItem) visibleItems.elementAt(index);
            // A timed item whose deadline has passed gets a new deadline and is told whether it
            // holds the focus.
            if (item.getDeadline() <= now) {
                item.resetDeadline();
                item.setFocused((focusItem == item) ? true : false);
            }
        }

        if (pauseUntil != 0) {
            if (pausePending) {
                pauseUntil += now;
                pausePending = false;
            }
            if (now >= pauseUntil) {
                return;
            }
        }

        // serve long keys
        //
        synchronized (timerLock) {
            // A held key repeats every 200 ms: once the deadline passes, it moves 200 ms on and
            // the key goes through onKey.
            if (keyPending && keyDeadline < now) {
                keyDeadline = now + 200;
                onKey(pendingKey);
                setRate(200);
            }
        }

        // advance the delayed event timer
        //
        if (delay > -1 && startTime < now) {
            // A delay of -1 turns this timer off; otherwise an expired start time moves delay ms
            // past now.
            startTime = now + delay;
        }
    }

    /**
     * Adds or removes an item in the timed list that onStart walks, never adding it twice.
     */
    public final void setVisibleItem(FormItem item, boolean setItem) {
        if (setItem) {
            if (!visibleItems.contains(item)) {
                visibleItems.addElement(item);
            }

        } else {
            if (visibleItems.contains(item)) {
                visibleItems.removeElement(item);
            }

        }
    }

    /**
     * Needs a non-null listener; unlike routeCommand, the focused item does not see the command.
     */
    public final void dispatchCommand(Command aCommand, FormItem aItem, ItemScreen aScreen) {
        listener.onCommand(aCommand, aItem, aScreen);
    }

    /**
     * Lays out only while DisplayManager holds this screen; otherwise the layout waits for
     * onTick(1).
     */
    public final void relayout() {
        if (DisplayManager.getInstance().contains(this)) {
            layoutItems(getBounds().getSize());
            requestRedraw();
        }
    }

    public final void relayoutNoRedraw() {
        relayout(false);
    }

    public final void relayout(boolean requestRedraw) {
        if (DisplayManager.getInstance().contains(this)) {
            layoutItems(getBounds().getSize());
            if (requestRedraw) {
                requestRedraw();
            }
        }
    }

    protected final void redrawIn(Rect clip) {
        super.redrawIn(clip);
    }

    /**
     * Forwards an item's event to the listener and refreshes the item's cache key when caching is
     * on; event 4 also rebuilds the commands.
     */
    public final void notifyItemEvent(FormItem item, int event) {
        if (listener != null) {
            listener.onItemEvent(item, event);
        }

        if (hasScrollBar && item != null && item.isCacheable()) {
            item.refreshCacheKey();
        }
        if (event == 4) {
            updateCommands();
        }
    }

    /**
     * A rect above the viewport is aligned to the viewport top: with viewport.y 20, rect.y 100 and
     * offset 90, the offset becomes 80. Otherwise a rect reaching below the viewport is aligned to
     * its bottom. setScrollOffset clamps the result.
     */
    final void scrollToRect(Rect aRect) {
        if (aRect.y - scrollOffset < viewport.y) {
            setScrollOffset(aRect.y - viewport.y);
            return;
        }
        if (aRect.getBottom() - scrollOffset > viewport.getBottom()) {
            setScrollOffset(aRect.getBottom() - viewport.getBottom());
        }
    }

    public final boolean isOverflowing() {
        return overflowing;
    }

    /**
     * Takes off the 7 px scrollbar column when overflowing, the same amount layoutItems removes.
     */
    public final int getContentWidth() {
        int itemWidth = overflowing ? getBounds().width - 7 : getBounds().width;
        return itemWidth;
    }

    public final Rect getViewport() {
        return viewport;
    }

    /**
     * Works in passes. It stacks the bottom block upward from the bottom edge, flows the other
     * items into lines while detecting overflow, and derives viewport and contentSize. It then
     * centres items vertically in their run, mirrors x outside ltr layout and hands each item its
     * bounds. Items whose isDirty() is true are skipped and keep their old bounds.
     */
    private boolean layoutItems(Size newSize2) {

        final int overflowXShift = 7;
        overflowing = false;
        paintItem = null;

        int itemWidth = newSize2.width;
        int height = newSize2.height;

        // stack the bottom block of narrow items upwards from the bottom edge
        //
        if (firstNarrowItem != null) {
            // Items from lastItem back to firstNarrowItem go at x 0 above one another with their
            // own heights: heights 20 and 30 on a 200 px screen put lastItem at 180 and the one
            // before it at 150. The space for the rest ends at firstNarrowItem's top.
            int y = newSize2.height;
            FormItem current = lastItem;
            while (current != firstNarrowItem.child) {
                y -= current.getBounds().height;
                current.setBounds(new Rect(0, y, current.getBounds().width,
                        current.getBounds().height));
                current = current.child;
            }
            height = firstNarrowItem.getBounds().y;
        }

        // layout whole screen and detect overflow
        //
        FormItem current = firstItem;
        int lineTop = 0;
        int lineheight = 0;
        int contentHeight = 0;

        // Stops at firstNarrowItem, or at the end of the list when there is no bottom block.
        while (current != firstNarrowItem) {
            if (current.isDirty()) {
                current = current.parent;
                continue;
            }

            // Once overflowing, full-width items get only the width beside the scrollbar, while
            // other items may still use the whole width.
            int w = (current.isFullWidth()) ? itemWidth : newSize2.width;
            Size itemSize = current.computeSize();
            itemSize.width = Math.min(w, itemSize.width);

            final Size explicitSize = current.getLayoutSize();

            // An explicit layout size applies only when both sides are positive, and then it can
            // only enlarge the item.
            boolean applyExplicitSize = (explicitSize.width > 0 && explicitSize.height > 0) ? true
                    : false;
            if (applyExplicitSize) {
                itemSize.width = Math.max(itemSize.width, explicitSize.width);
                itemSize.height = Math.max(itemSize.height, explicitSize.height);
            }

            boolean lf = false;

            // start a new line if the item doesn't fit next to the previous one
            if (current.child != null) {
                final Rect previousBounds = current.child.getBounds();
                // A line also breaks after every item whose isFocusable() is true, so such an item
                // ends its line.
                lf = previousBounds.getRight() + 1 + itemSize.width > itemWidth
                        || current.child.isFocusable();
                if (lf) {
                    lineTop += lineheight;
                    lineheight = 0;
                }
            }

            int x = 0;

            final boolean fullwidth = (current.getPreferredSize().width & 2) == 2 || (current.layoutStyle & 1) == 1;
            final boolean center = (current.getPadding() & 1) == 1
                    || (layoutFlags & 1) == 1;
            if (center && !fullwidth) {
                // Centered items are placed by halves: with w 240 and an item 100 wide, x is 70.
                // Preferred-size width bit 2 (or layout style 1) instead stretches the item over
                // the rest of the width.
                x = (w / 2) - (itemSize.width / 2);
            } else if (!lf && current.child != null) {
                x = current.child.getBounds().getRight() + 1;
            }
            // A stretched item takes the width from its x to the right edge: x 61 of 240 gives
            // 179.
            if (fullwidth) {
                itemSize.width = w - x;
            }

            int itemX = x;
            int itemY = lineTop;
            int interval = itemSize.height;
            // A movable item is shifted by newOffset, and its vertical shift also reduces its
            // share of the line height.
            if (current.isMovable()) {
                final Point shift = current.newOffset();
                itemX -= shift.x;
                itemY -= shift.y;
                interval -= shift.y;
            }

            current.bounds = new Rect(itemX, itemY, itemSize.width, itemSize.height);
            lineheight = Math.max(lineheight, interval);

            if (current.isFullWidth()) {
                // remember the new content y
                contentHeight = Math.max(contentHeight,
                        current.bounds.getBottom() + 1);
            }

            // The first time a line ends below the available height, the screen is marked
            // overflowing and the pass restarts from firstItem with 7 px less for full-width
            // items. On a 200 px area, a line ending at 210 restarts with 240 px becoming 233. The
            // flag prevents a second restart.
            if (lineTop + lineheight > height && !overflowing) {
                overflowing = true;

                // restart the whole layout with the width left beside the scrollbar
                //
                current = this.firstItem;
                lineTop = 0;
                lineheight = 0;
                contentHeight = 0;
                itemWidth -= overflowXShift;
                continue;
            }
            current = current.parent;
        }

        // this sets the viewports width and top offset to use by clipping
        //
        Rect newViewPort = new Rect();
        // The viewport runs from the first wide item's top to just above the bottom block, or to
        // the screen bottom without one: firstWideItem at 20 and firstNarrowItem at 180 give y 20
        // and height 159.
        if (firstWideItem != null) {
            newViewPort.y = Math.max(0, firstWideItem.getBounds().y);
            newViewPort.height = (firstNarrowItem != null) ? firstNarrowItem.getBounds().y - 1
                    : newSize2.height;
            newViewPort.height = newViewPort.height - 1 - newViewPort.y + 1;
        }
        newViewPort.width = itemWidth;

        if (!ltrLayout && overflowing) {
            viewport = newViewPort.offsetBy(overflowXShift, 0);
        } else {
            viewport = newViewPort;
        }

        // The content height is counted from the first wide item's top, so the scrollbar compares
        // scrollOffset with the scrolling part only.
        if (firstWideItem != null) {
            contentHeight -= firstWideItem.getBounds().y;
        }

        contentSize = new Size(viewport.width, contentHeight);

        // vertically center items within their line
        //
        current = firstItem;
        while (current != firstNarrowItem) {
            if (current.isDirty()) {
                current = current.parent;
                continue;
            }

            // Padding bit 2 centres the item within the run of non-focusable items around it: a
            // tallest height of 30 and an item height of 16 give a yOffset of 7.
            if ((current.getPadding() & 2) == 2) {
                FormItem first = null;
                FormItem last = null;

                first = current;
                last = current;

                while (first.child != null) {
                    if (!first.child.focusable) {
                        first = first.child;
                    } else {
                        break;
                    }
                }

                while (last.parent != null) {
                    if (!last.parent.focusable) {
                        last = last.parent;
                    } else {
                        break;
                    }
                }
                int spanHeight = 0;
                do {
                    FormItem lineItem = first;
                    spanHeight = Math.max(lineItem.bounds.height, spanHeight);
                } while (first != last && (first = first.parent) != null);
                current.yOffset = (spanHeight - current.bounds.height) / 2;
            }
            current = current.parent;
        }

        // mirror the x positions when not in ltr layout
        //
        current = firstItem;
        while (current != firstNarrowItem) {
            if (!ltrLayout) {
                if (current.isFullWidth()) {
                    // Full-width items mirror within the narrower item width, others within the
                    // whole width: width 233, x 10 and item width 50 give x 173.
                    current.bounds.x = itemWidth - current.bounds.x - current.bounds.width;
                } else {
                    current.bounds.x = newSize2.width - current.bounds.x
                            - current.bounds.width;
                }
            }
            // setBounds runs for every item in either layout, handing over the bounds written
            // directly into the field above.
            current.setBounds(current.bounds);
            current = current.parent;
        }

        return true;
    }

    /**
     * Skips the rebuild unless DisplayManager reports this screen on top; refreshCommands builds
     * without that check.
     */
    private void updateCommands() {
        final FormItem focusitem = focusItem;
        if (!DisplayManager.getInstance().isTop(this)) {
            return;
        }
        buildCommands(focusitem);
    }

    private void refreshCommands() {
        final FormItem focusitem = focusItem;
        buildCommands(focusitem);
    }

    /**
     * Builds the command list so that each later source goes in front. The order is screen
     * commands, then selectCommand, then the item's commands (each Command at its index in the
     * item's list, other entries appended), then rightCommand, then a command item's own command.
     * Extras A and B with selectCommand S, item commands X and Y and rightCommand R give R, X, Y,
     * S, A, B. The menu vector holds the item's default command, then leftCommand. With
     * showCommands off, only the item's secondary command remains.
     */
    private void buildCommands(FormItem aItem) {
        try {
            Vector commands = new Vector();
            final Vector menu = new Vector();

            collectCommands(commands, menu);
            // The item's own commands are put in front of it below.
            if (selectCommand != null) {
                commands.insertElementAt(selectCommand, 0);
            }

            if (aItem != null) {
                Command select = aItem.getDefaultCommand();
                if (select != null) {
                    menu.insertElementAt(select, 0);
                }
            }
            Vector menuCommands = new Vector();
            Vector softCommands = new Vector();
            if (aItem != null) {
                collectItemCommands(aItem, menuCommands, softCommands);
                for (int index = 0; index < menuCommands.size(); index++) {
                    Object object = menuCommands.elementAt(index);
                    if (object instanceof Command) {
                        commands.insertElementAt(object, index);
                    } else {
                        commands.addElement(object);
                    }
                }
            }

            if (rightCommand != null) {
                commands.removeElement(rightCommand);
                commands.insertElementAt(rightCommand, 0);
            }
            // A command item runs its own command on the select key (FormItem2.acceptKeyUp), so
            // that command is the one the select key's label shows.
            if (aItem instanceof FormItem2 && (aItem.type == 7 || aItem.type == 24)
                    && ((FormItem2) aItem).commandHandler != null) {
                commands.removeElement(((FormItem2) aItem).command);
                commands.insertElementAt(((FormItem2) aItem).command, 0);
            }
            if (showCommands == false) {
                commands.removeAllElements();
                if (aItem != null && aItem.getSecondaryCommand() != null) {
                    commands.addElement(aItem.getSecondaryCommand());
                }
            }

            DisplayManager.getInstance().getRoot().showMenu(this, commands, menu,
                    true);
            DisplayManager.getInstance().getRoot().setKeyCommands(this, keyCommands);
        } catch (Exception e) {
        }

    }

    /**
     * Returns true if this screen was created as a base dialog.
     */
    public final boolean isBaseDialog() {
        if ((dialogType.compareTo("createBasePopUpDialog") == 0
                || dialogType.compareTo("createBaseDialog") == 0)) {
            return true;

        }
        return false;
    }

    /**
     * Gathers the item's non-null commands, then the listener's commands for the item. When the
     * item's priority is 1, the listener's first command goes in front of everything. A nested
     * Vector is kept only when it has more than one entry or the item has commands of its own.
     * softCommands receives the item's default command, or cmdBack when it has none.
     */
    private void collectItemCommands(FormItem aItem, Vector commands, Vector softCommands) {

        Vector itemCommands = aItem.getCommands();
        final int max = itemCommands.size();
        for (int index = 0; index < max; index++) {
            Object object = itemCommands.elementAt(index);
            if (object != null) {
                commands.addElement(object);
            }
        }

        // without a default command of the item, cmdBack is used
        Command secondaryCommand = aItem.getDefaultCommand();

        if (secondaryCommand != null) {
            softCommands.addElement(secondaryCommand);
        } else {
            softCommands.addElement(cmdBack);
        }

        // add the commands the listener provides for the item
        Vector screenCommands = null;
        if (listener != null && (screenCommands = listener.getCommands(aItem, this)) != null && screenCommands.size() > 0) {
            int forStartIndex = 0;
            if (aItem != null && aItem.priority == 1) {
                commands.insertElementAt(screenCommands.elementAt(0), 0);
                ++forStartIndex;
            }
            for (int index = forStartIndex; index < screenCommands.size(); index++) {
                Object object = screenCommands.elementAt(index);
                if (object instanceof Vector) {
                    final Vector commandVector = (Vector) object;
                    final Vector aItemCommand = aItem.getCommands();
                    if (commandVector.size() > 1 || aItem.getCommands().size() > 0) {
                        commands.addElement(object);
                    }
                } else {
                    commands.addElement(object);
                }
            }
        }
    }

    /**
     * Collect commands from the screen
     */
    private void collectCommands(Vector commands, Vector softKeys) {

        for (int index = 0; index < extraObjects.size(); index++) {
            Object object = extraObjects.elementAt(index);
            if (object != null) {
                commands.addElement(object);
            }
        }

        // leftCommand goes into the soft-key vector rather than the command list.
        if (leftCommand != null) {
            softKeys.addElement(leftCommand);
        }
    }

    public final FormItem getSpecialItem() {
        return specialItem;
    }

    public final FormListener getScreenContainer() {
        return listener;
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Clamps the offset to between 0 and the last scrolling item's bottom + 1 - viewport bottom +
     * 1, so bottoms 499 and 180 allow at most 321. The write happens under paintLock, and a change
     * flags the text-input update and redraws. Returns whether the offset changed; the list must
     * not be empty.
     */
    public final boolean setScrollOffset(int scrollOffset) {
        FormItem last = firstNarrowItem == null ? lastItem : firstNarrowItem.child;
        int maxOffset = last.getBounds().getBottom() + 1 - viewport.getBottom() + 1;

        int newOffset = Math.max(Math.min(scrollOffset, maxOffset), 0);
        boolean ret = this.scrollOffset != newOffset;
        synchronized (paintLock) {
            this.scrollOffset = newOffset;
        }
        if (ret) {
            needsRepaint = true;
            requestRedraw();
        }

        return ret;
    }

    /**
     * Tells each full-width text input whether it is in view and re-applies its bounds; circular
     * screens skip this. When firstItem is full width, every such input counts as in view.
     * Otherwise only an input whose top, moved by the scroll offset, lies between viewport.y and
     * one past the viewport bottom counts.
     */
    public final void updateMediaItems() {
        if (circular) {
            return;
        }

        for (int index = 0; index < mediaItems.size(); index++) {

            FormItem item = (FormItem) mediaItems.elementAt(index);

            if (!item.isFullWidth() || !(item instanceof TextInputItem)) {
                continue;
            }

            boolean focus = true;

            if (!firstItem.fullWidth) {
                // only the visible part counts for the focus
                //
                Rect rect = item.createBounds();
                rect = rect.offsetBy(0, -scrollOffset);
                focus = rect.y >= viewport.y && rect.y <= viewport.getBottom() + 1;
            }

            item.onFocusGained(focus);
            item.setBounds(item.getBounds());
        }
    }

    /**
     * Returns null when no AvatarItem passes isItemVisible.
     */
    public final FormItem findMediaItem() {
        // the first visible avatar item
        //
        FormItem current = firstItem;
        while (current != null) {
            if (isItemVisible(current) && current instanceof AvatarItem) {
                return current;
            }
            current = current.parent;
        }
        return null;
    }

    /**
     * New screens copy initialIconId into backgroundIconId, and paint treats -1 as no background
     * icon.
     */
    public static void resetIconId(int aIconId) {
        initialIconId = -1;
    }

    /**
     * Read by constructors in layout modes 1 and 2; screens already built keep their title item.
     */
    public static void setTitleText(final String aTitle) {
        titleText = aTitle;
    }

    public static void setDefaultLayoutMode(short layoutmode) {
        defaultLayoutMode = layoutmode;
    }

    public static void setSpecialItemId(int aSpecialItemId) {
        specialItemId = aSpecialItemId;
    }

    public final void setFocusColor(int aColor) {
        hasFocusColor = true;
        focusColor = aColor;
    }

    /**
     * Loads the shared theme colours from ThemeResources by index; until this runs, they are all
     * 0. createImageCache depends on three of these values.
     */
    public static void initFonts() {
        itemColor = ThemeResources.getColor(12);
        backgroundColor = ThemeResources.getColor(0);
        scrollTrackColor = ThemeResources.getColor(35);
        highlightColor = ThemeResources.getColor(52);
        dimmedColor = ThemeResources.getColor(51);
        borderColor = ThemeResources.getColor(38);
        separatorColor = ThemeResources.getColor(42);
        labelColor = ThemeResources.getColor(19);
        detailColor = ThemeResources.getColor(20);
        titleColor = ThemeResources.getColor(22);
        subtitleColor = ThemeResources.getColor(23);
        iconColor = ThemeResources.getColor(21);
        shadowColor = ThemeResources.getColor(17);
        linkColor = ThemeResources.getColor(13);
        ThemeResources.getColor(47);
        selectedColor = ThemeResources.getColor(15);
        unusedColor = ThemeResources.getColor(16);
        ThemeResources.getColor(6);
        ThemeResources.getColor(5);
        ThemeResources.getColor(3);
        checkColor = ThemeResources.getColor(4);
        highlightTextColor = ThemeResources.getColor(24);
        focusBorderColor = ThemeResources.getColor(25);
        buttonShadow = ThemeResources.getColor(40);
        ThemeResources.getColor(41);
        activeColor = ThemeResources.getColor(18);
        ThemeResources.getColor(45);
        inactiveColor = ThemeResources.getColor(37);
        cursorColor = ThemeResources.getColor(2);
        ThemeResources.getColor(31);
        ThemeResources.getColor(29);
        errorColor = ThemeResources.getColor(30);
        warningColor = ThemeResources.getColor(26);
        accentColor = ThemeResources.getColor(27);
        accentAltColor = ThemeResources.getColor(39);
        ThemeResources.getColor(34);
        ThemeResources.getColor(46);
        ThemeResources.getColor(53);
        ThemeResources.getColor(1);
        ThemeResources.getColor(33);
        scrollThumbColor = ThemeResources.getColor(36);
        checkAltColor = ThemeResources.getColor(14);
        softMenuTextColor = ThemeResources.getColor(43);
        softMenuBorderColor = ThemeResources.getColor(44);
        pressedColor = ThemeResources.getColor(10);
        gradientStartColor = ThemeResources.getColor(8);
        gradientEndColor = ThemeResources.getColor(9);
        buttonText = ThemeResources.getColor(11);
        buttonBase = ThemeResources.getColor(7);
        infoColor = ThemeResources.getColor(48);
        infoAltColor = ThemeResources.getColor(49);
        successAltColor = ThemeResources.getColor(50);
        successColor = ThemeResources.getColor(28);
        softMenuBgColor = ThemeResources.getColor(32);
        ThemeResources.getColor(54);
        ThemeResources.getColor(0);
    }

    /**
     * Builds the shared gradient fill from gradientStartColor, gradientEndColor and checkColor, so
     * initFonts must run first; getGradientFill returns the result.
     */
    public static void createImageCache() {
        gradientFill = new GradientFill(
                gradientStartColor,
                gradientEndColor,
                checkColor,
                false, 50);
    }

    /**
     * baseFont also sets each new screen's pageSize, and initCommands falls back to a default font
     * only while baseFont is still null.
     */
    public static void setFonts(Font aBaseFont, Font aBoldFont, Font aTitleFont,
            Font aSubtitleFont, Font aPlainFont,
            Font aLabelFont, Font aDetailFont, Font aSymbolFont, Font aButtonFont) {
        baseFont = aBaseFont;
        boldFont = aBoldFont;
        titleFont = aTitleFont;
        subtitleFont = aSubtitleFont;
        plainFont = aPlainFont;
        labelFont = aLabelFont;
        detailFont = aDetailFont;
        symbolFont = aSymbolFont;
    }

    /**
     * Lets the next constructor rebuild cmdDismiss.
     */
    public static void resetHelpBuilt(boolean value) {
        helpBuilt = false;
    }

    /**
     * Turns off the mode in which fitText keeps a tail of the text.
     */
    public static void resetEndEllipsis(boolean value) {
        endEllipsis = false;
    }

    public static String fitText(String aText, int wrap) {
        return fitText(baseFont, aText, wrap);
    }

    /**
     * Returns an empty string for null, empty text or a width of 0 or less. Text that fits is
     * returned unchanged. Otherwise it returns a prefix plus the ellipsis, or, with endEllipsis
     * on, a prefix plus the ellipsis and a tail. The prefix length is first estimated in
     * proportion to the widths and then adjusted by measuring: text 200 px wide and 40 characters
     * long, fitted into 100 px with a 12 px ellipsis, leaves 88 px and guesses 88 × 40 / 200 = 17,
     * i.e. the first 18 characters.
     */
    public static String fitText(Font aFont, String aText, int wrap) {
        String sellipsis = ellipsis;
        int maxWidth = wrap;
        String text = (aText);
        Font font = (aFont);

        if (text == null) {
            return "";
        }
        int slen = text.length();
        if (slen == 0 || maxWidth <= 0) {
            return "";
        }
        int swidth = AppUtils.stringWidth(font, text);

        if (swidth <= maxWidth) {
            return text;
        }

        // calculate ellipsis
        if (sellipsis == null) {
            sellipsis = "";
        }

        int elipsislen = 0;
        // The ellipsis width is cached together with the font and the ellipsis string it was
        // measured for, and the string is compared by identity.
        if (sellipsis == lastEllipsisText && lastEllipsisFont == font && ellipsisWidth > 0) {
            elipsislen = ellipsisWidth;
        } else {
            lastEllipsisFont = font;
            elipsislen = ellipsisWidth = AppUtils.stringWidth(font, sellipsis);
            lastEllipsisText = sellipsis;
        }
        int lastchar = slen - 1;
        String ending;
        int endingwidth;
        // The tail grows from the end one character at a time while it is narrower than a quarter
        // of the width, under 25 px for a width of 100.
        if (endEllipsis) {
            // keep a tail of the text of at most a quarter of the width
            int maxEndingWidth = maxWidth / 4; // max tail

            ending = text.substring(lastchar);
            while (lastchar > 0) {
                if (AppUtils.stringWidth(font, ending) < maxEndingWidth) {
                    ending = text.substring(--lastchar);
                } else {
                    break;
                }
            }
            endingwidth = AppUtils.stringWidth(font, ending);

            endingwidth = elipsislen + endingwidth;
            ending = new StringBuffer().append(sellipsis).append(ending).toString();
        } else {
            ending = sellipsis;
            endingwidth = elipsislen;
        }

        // calculate the maximum possible width
        maxWidth -= endingwidth;
        // The estimate assumes characters of even width and is capped at the last character.
        int c = (maxWidth * slen) / swidth; // expected length
        if (c >= slen) {
            c = slen - 1;
        }

        String collector = text.substring(0, c + 1);
        int lasthit = AppUtils.stringWidth(font, collector);

        String maxCollector = collector;
        // Growing keeps the last prefix that fits. Shrinking stops with the shortest prefix still
        // at or over the limit. In either case the cut below then drops one more character.
        if (lasthit < maxWidth) {
            // grow while the width fits
            while (lasthit <= maxWidth) {
                maxCollector = collector;
                c++;
                if (c < slen) {
                    collector = text.substring(0, c + 1);
                    lasthit = AppUtils.stringWidth(font, collector);
                } else {
                    break;
                }
            }
        } else if (lasthit > maxWidth) {
            // shrink while the width is too large
            while (lasthit >= maxWidth) {
                maxCollector = collector;
                c--;
                if (c >= 0) {
                    collector = text.substring(0, c + 1);
                    lasthit = AppUtils.stringWidth(font, collector);
                } else {
                    break;
                }
            }
        }

        // truncate a final character
        if (maxCollector.length() > 1) {
            maxCollector = text.substring(0, maxCollector.length() - 1);
        }

        ending = new StringBuffer().append(maxCollector).append(ending).toString();
        return ending;
    }

    /**
     * Shortens a string that is too long for the given width. If text is too
     * long - take a part of the beginning of the text and a part of the end of
     * the text, and put an elipsis in the middle.
     */
    public static String shortenMiddle(Font font, String text, int width) {
        Font f = (font);
        int w = width;

        if (text == null) {
            return "";
        }
        // Keeps the last 7 characters and cuts the front down, to no fewer than 3 characters,
        // until the whole fits. Text of 10 characters or fewer, text that already fits, and a
        // result no narrower than the original all return the text unchanged.
        int numEndChars = 7;
        int numStartChars = 3;
        // Make sure that we have enough extra
        int curWidth;
        if (text.length() > (numStartChars + numEndChars) && (curWidth = AppUtils.stringWidth(f, text)) > w) {
            int i = text.length() - numEndChars;
            String back = text.substring(i);
            String front = text.substring(0, i);
            // Subtract one from front till the width is ok
            while (front.length() > numStartChars
                    && AppUtils.stringWidth(f, new StringBuffer().append(front).append(ellipsis).append(back).toString()) > w) {
                front = front.substring(0, front.length() - 1);
            }
            String result = new StringBuffer().append(front).append(ellipsis).append(back).toString();
            // Make sure that we actually shortened the result
            if (AppUtils.stringWidth(f, result) < curWidth) {
                return result;
            }
        }
        return text;
    }

    /**
     * Clears both command flags so the next constructor rebuilds the shared commands and
     * cmdDismiss, calling LocalizedStrings again.
     */
    public static synchronized void resetLayoutFlags() {
        commandsBuilt = false;
        helpBuilt = false;
    }

    /**
     * Creates the shared commands once. When no font was set, the small proportional system font
     * fills every font slot. If a label lookup throws, the commands after it keep their earlier
     * values, yet commandsBuilt is still set.
     */
    synchronized private static void initCommands(boolean rebuild) {
        if (!commandsBuilt) {
            // check if the have fonts
            //
            if (baseFont == null) {
                baseFont = Font.getFont(Font.FACE_PROPORTIONAL,
                        Font.STYLE_PLAIN, Font.SIZE_SMALL);

                boldFont = baseFont;
                titleFont = baseFont;
                subtitleFont = baseFont;
                plainFont = baseFont;
                labelFont = baseFont;
                detailFont = baseFont;
                symbolFont = baseFont;
            }
            try {
                cmdOk = new Command(LocalizedStrings.getString((short) 807),
                        Command.OK, 1);

                cmdAction = new Command(LocalizedStrings.getString((short) 728), Command.CANCEL, 9);

                cmdBack = new Command(
                        LocalizedStrings.getString((short) 725),
                        Command.BACK, 1);
                cmdConfirm = new Command(
                        LocalizedStrings.getString((short) 778),
                        Command.OK, 1);
                cmdExit = new Command(
                        LocalizedStrings.getString((short) 753),
                        Command.EXIT, 14);
                cmdCopy = new Command(LocalizedStrings.getString((short) 771), Command.SCREEN, 1);
                new Command(LocalizedStrings.getString((short) 820), Command.SCREEN, 1);
                cmdPrevious = new Command(LocalizedStrings.getString((short) 731), Command.BACK, 1);
                cmdDefault = new Command(LocalizedStrings.getString((short) 807), Command.SCREEN, 1);
                cmdHelp = new Command(LocalizedStrings.getString((short) 730), Command.SCREEN, 1);

                cmdView = new Command(LocalizedStrings.getString((short) 726), Command.SCREEN, 1);
                cmdTertiary = new Command(
                        LocalizedStrings.getString((short) 746),
                        Command.SCREEN, 1);
                cmdSecondary = new Command(
                        LocalizedStrings.getString((short) 808),
                        Command.SCREEN, 1);
                cmdNext = new Command(LocalizedStrings.getString((short) 564), Command.SCREEN, 1);
                cmdSkip = new Command(LocalizedStrings.getString((short) 563), Command.SCREEN, 1);
                addEmailCommand = new Command(LocalizedStrings.getString(LanguageStrings.addEmailLabel), Command.SCREEN, 1);
                addPhoneCommand = new Command(LocalizedStrings.getString(LanguageStrings.addPhoneLabel), Command.SCREEN, 1);
                new Command("", Command.SCREEN, 1);

            } catch (Exception e) {
            }

            commandsBuilt = true;
        }
    }

    synchronized private static void initHelpCommand(boolean rebuild) {
        if (!helpBuilt) {
            cmdDismiss = new Command(LocalizedStrings.getString((short) 728), Command.SCREEN, 1);
            helpBuilt = true;
        }
    }

    public final void setPageSize(int aPageSize) {
        pageSize = aPageSize;
    }

    public static GradientFill getGradientFill() {
        return gradientFill;
    }

    /**
     * Hashtable keys here are arrays, which compare by identity, so the binding is found by
     * scanning for the command. Only the first binding found is removed, so a command bound twice
     * keeps the other one.
     */
    public final void removeKeyCommand(Command cmd) {
        if (keyCommands == null) {
            return;
        }
        Enumeration keys = keyCommands.keys();
        while (keys.hasMoreElements()) {
            final Object[] key = (Object[]) keys.nextElement();
            if (keyCommands.get(key) == cmd) {
                keyCommands.remove(key);
                return;
            }
        }
    }

    public final void bindKey(Command cmd, char ch) {
        addKeyCommand(cmd, ch, -1);
    }

    public final void bindKey(Command cmd, char ch, int num) {
        addKeyCommand(cmd, ch, num);
    }

    /**
     * Each call makes a new array key, so binding the same char again adds a second entry instead
     * of replacing the first. The char slot is null for '\0', and the number slot holds num, which
     * is -1 from the two-argument bindKey.
     */
    private void addKeyCommand(Command cmd, char ch, int num) {
        if (cmd == null) {
            return;
        }
        if (keyCommands == null) {
            keyCommands = new Hashtable();
        }
        Object[] key = new Object[MenuManager.keyArrayLength];
        if (ch != '\0') {
            key[MenuManager.charIndex] = new Character(ch);
        } else {
            key[MenuManager.charIndex] = null;
        }
        key[MenuManager.numIndex] = new Integer(num);
        keyCommands.put(key, cmd);
    }

    protected final void onTick(int tick) {
        switch (tick) {
            // Attaches every item and text input to this screen and numbers the text inputs
            // consecutively from DisplayManager's offset plus 1. It then lays out, rebuilds the
            // commands whether or not the screen is on top, applies a scroll deferred by
            // scrollIntoView, and sends event 8 with the first avatar item.
            case 1: {
                final ItemScreen aScreen = this;
                FormItem current = firstItem;
                while (current != null) {
                    current.setScreen(aScreen);
                    current = current.parent;
                }
                int num = 1;
                int offset = DisplayManager.getInstance().getOffset(aScreen);
                for (int ii = 0; ii < aScreen.mediaItems.size(); ii++) {

                    FormItem item = (FormItem) aScreen.mediaItems.elementAt(ii);
                    item.setScreen(aScreen);

                    if (item instanceof TextInputItem) {
                        TextInputItem current2 = (TextInputItem) item;
                        current2.onKeyIgnored(offset + num++);
                    }
                }
                aScreen.layoutItems(aScreen.getBounds().getSize());
                aScreen.refreshCommands();
                if (aScreen.deferredFocus != null) {
                    aScreen.scrollIntoView(aScreen.deferredFocus);
                    aScreen.deferredFocus = null;
                }

                if (aScreen.listener != null) {
                    aScreen.listener.onItemEvent(aScreen.findMediaItem(), 8);
                }
                break;
            }
            // Updates which text inputs are in view and sends event 256 with no item.
            case 2: {
                updateMediaItems();
                if (listener != null) {
                    listener.onItemEvent(null, 256);
                }
                break;
            }
            case 3: {
                stopMediaItems();
                break;
            }
            // Restarts painting from firstItem and lets paint start from paintItem again. It
            // updates the text inputs, shows a focused text input and rebuilds the commands.
            case 4: {
                paintItem = null;
                paintEnabled = true;
                final ItemScreen aScreen = this;
                updateMediaItems();
                FormItem focusItem = aScreen.focusItem;
                if (focusItem != null && focusItem instanceof TextInputItem) {
                    ((TextInputItem) focusItem).onVisibilityChanged(true);
                }
                aScreen.refreshCommands();
                break;
            }
            // Makes paint start from firstItem every frame and hides each full-width text input.
            case 5: {
                paintEnabled = false;
                final ItemScreen screen = this;
                for (int index = 0; index < screen.mediaItems.size(); index++) {
                    FormItem item = (FormItem) screen.mediaItems.elementAt(index);
                    if (!item.isFullWidth() || !(item instanceof TextInputItem)) {
                        continue;
                    }
                    ((TextInputItem) item).onVisibilityChanged(false);
                }
                break;
            }
            // Codes 6 and 7 tell the listener it lost or gained focus; 7 also restarts painting
            // from firstItem.
            case 6: {
                if (listener != null) {
                    listener.setFocused(false);
                }
                break;
            }
            case 7: {
                paintItem = null;
                if (listener != null) {
                    listener.setFocused(true);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Drops the focus, detaches the text inputs, empties the timed and text-input lists and clears
     * the image cache. The cache is static, so it is emptied for every screen. Timed items removed
     * here no longer update in onStart.
     */
    protected void stopMediaItems() {
        clearFocus();

        for (int index = 0; index < mediaItems.size(); index++) {
            FormItem item = (FormItem) mediaItems.elementAt(index);
            item.setScreen(null);
        }

        if (visibleItems != null) {
            visibleItems.removeAllElements();
        }

        if (mediaItems != null) {
            mediaItems.removeAllElements();
        }
        if (imageCache != null) {
            imageCache.clear();
        }
    }

    /**
     * Calls onDetach on each full-width text input without taking it out of the lists.
     */
    public final void stopMediaItemsNow() {
        for (int index = 0; index < mediaItems.size(); index++) {
            FormItem item = (FormItem) mediaItems.elementAt(index);
            if (!item.isFullWidth() || !(item instanceof TextInputItem)) {
                continue;
            }
            item.onDetach();
        }
    }

    /**
     * These static helpers need imageCache, which exists only after some screen was constructed
     * with caching on.
     */
    public static Image getCachedImage(String name) {
        return (Image) imageCache.get(name);
    }

    public static void cacheImage(String name, Image value) {
        imageCache.putAndEvict(name, value);
    }

    /**
     * Calls touch on an existing entry, which stays in the cache.
     */
    public static void removeCachedImage(String name) {
        if (imageCache.containsKey(name)) {
            imageCache.touch(name);
        }
    }

    public final boolean isScrolling() {
        return scrolling;
    }

    synchronized public static void clearImageCache() {
        if (imageCache != null) {
            imageCache.clear();
        }
    }

    public String toString() {
        return new StringBuffer().append(dialogType).append(", ").append(itemCount).append(" items").toString();
    }
    /* Constants */
    private static int SCROLL_INTERVAL = 25;
    /**
     * Percent added to scrollStep per animation step. SCROLL_INTERVAL above is both the minimum
     * time in ms between steps and the rate used while animating.
     */
    private static int SCROLL_INCREMENT = 40;
    //
    private boolean scrolling = false;
    private FormItem scrollFrom = null;
    private FormItem scrollTo = null;
    private int scrollStep = 0;
    private long scrollStartTime = 0;
    //
    private Vector visibleItems = new Vector();
    /**
     * Text inputs registered by the add and insert methods, numbered in onTick(1) and updated by
     * updateMediaItems; visibleItems above holds the timed items that onStart refreshes.
     */
    private Vector mediaItems = new Vector();
    /**
     * Changes how onChange treats -3, -4 and -5, and turns off updateMediaItems.
     */
    public boolean circular = false;
    public boolean advancedMode = false;
    //
    private FormItem focusItem;
    private FormItem previousFocusItem;
    //
    public boolean showCommands = true;
    //
    private String dialogType = "";
    private boolean menuOpen = false;
    private Object userData;
    //
    private int itemCount = 0;
    private FormItem deferredFocus;
    /**
     * The item navigation starts from. It is usually the focus, but a page scroll can leave it on
     * a full-width item that cannot take focus.
     */
    private FormItem candidateItem;
    private FormItem firstItem;
    /**
     * End of the list, where addItem appends; the bottom block, when present, ends here too.
     */
    public FormItem lastItem;
    private FormItem specialItem;
    private FormListener listener;
    /**
     * Pixels by which the full-width items are moved up; only setScrollOffset changes it, clamped
     * and under paintLock.
     */
    private int scrollOffset;
    /**
     * Area of the scrolling items, replaced by each layoutItems pass and used for clipping,
     * visibility and scroll limits.
     */
    private Rect viewport = new Rect(getBounds());
    private int pageSize = 5;
    private Size contentSize = new Size();
    //
    private FormItem firstWideItem;
    /**
     * Start of the bottom block: layoutItems stacks this item and all later ones at the bottom
     * edge.
     */
    private FormItem firstNarrowItem;
    private boolean overflowing = false;
    private FormItem paintItem = null;
    private boolean paintEnabled = true;
    private int layoutMode = defaultLayoutMode;
    private static short defaultLayoutMode = 0;
    private static String defaultTitle = "E-Mail";
    private static String titleText = "E-Mail";
    private boolean canWrap = false;
    private int layoutFlags = 20;
    private Image backgroundImage = null;
    private int backgroundIconId = -1;
    /* image caching */
    private static LruTableCache imageCache = null;
    private final int cacheSize;
    /**
     * Taken from the config's useCache; it selects paintWithCache and cache-key refreshes, while
     * the scrollbar depends only on overflowing.
     */
    private final boolean hasScrollBar;
    private boolean needsRepaint = false;

    /* commands */
    private Command leftCommand;
    private Command rightCommand = null;
    private Command selectCommand;
    private int commandCounter = 50;

    /**
     * The screen's own commands, placed after the item's commands by buildCommands.
     */
    private Vector extraObjects = new Vector();
    private long pauseUntil;
    private boolean pausePending = true;
    private FormItem[] itemArray = null;

    private boolean hasFocusColor = false;
    private int focusColor = -1;
    private static boolean initDone;
    private static boolean commandsBuilt = false;
    private static boolean helpBuilt = false;
    private static int initialIconId;
    private static int specialItemId = -1;
    /**
     * The last code onChange processed, after the swap of -3 and -4 outside ltr layout.
     */
    public int lastKeyCode = -1;
    private static String ellipsis = "...";
    private static String lastEllipsisText = null;
    private static Font lastEllipsisFont = null;
    /**
     * -1 until fitText first measures; fitText measures again when the font or the ellipsis string
     * changes.
     */
    private static int ellipsisWidth = -1;
    private static boolean endEllipsis;

    public static Command cmdOk;
    public static Command cmdBack;
    public static Command cmdExit;
    public static Command cmdConfirm;
    public static Command cmdAction;
    public static Command cmdDismiss;
    public static Command cmdView;
    public static Command cmdSecondary;
    public static Command cmdTertiary;
    public static Command cmdNext;
    public static Command cmdSkip;
    public static Command cmdDefault;
    public static Command cmdPrevious;
    public static Command cmdHelp;
    public static Command cmdCopy;
    public static Command addEmailCommand;
    public static Command addPhoneCommand;
    // theme colors
    public static int itemColor;
    public static int backgroundColor;
    static int scrollTrackColor;
    public static int highlightColor;
    public static int dimmedColor;
    public static int borderColor;
    public static int separatorColor;
    public static int labelColor;
    public static int detailColor;
    public static int titleColor;
    public static int subtitleColor;
    public static int iconColor;
    public static int shadowColor;
    public static int linkColor;
    public static int unusedColor;
    public static int selectedColor;
    public static int checkColor;
    public static int highlightTextColor;
    public static int focusBorderColor;
    public static int buttonText;
    public static int buttonBase;
    public static int buttonShadow;
    public static int activeColor;
    public static int inactiveColor;
    public static int cursorColor;
    public static int errorColor;
    public static int warningColor;
    public static int accentColor;
    public static int accentAltColor;
    static int scrollThumbColor;
    public static int checkAltColor;
    public static int infoColor;
    public static int infoAltColor;
    public static int successAltColor;
    public static int successColor;
    public static int softMenuBgColor;
    public static int softMenuTextColor;
    public static int softMenuBorderColor;
    public static int pressedColor;
    static int gradientStartColor;
    static int gradientEndColor;
    private static GradientFill gradientFill;
    public static Font titleFont;
    public static Font subtitleFont;
    public static Font boldFont;
    public static Font plainFont;
    public static Font baseFont;
    public static Font labelFont;
    public static Font detailFont;
    public static Font symbolFont;
    //
    private final Object timerLock = new Object();
    /**
     * Key-repeat state guarded by timerLock: armed in onChange, served in onStart and cleared by
     * clearKeyPending.
     */
    private boolean keyPending = false;
    private long keyDeadline = -1;
    /**
     * 10000 is the idle value that clearKeyPending restores.
     */
    private int pendingKey = 10000;
    /**
     * Held by paint and by the write in setScrollOffset, so a frame never sees the offset change
     * halfway.
     */
    public final Object paintLock = new Object();
    /**
     * Created on the first binding and passed to the root by each buildCommands.
     */
    private Hashtable keyCommands;
}
