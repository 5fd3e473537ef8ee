/*
 * Finds web addresses, email addresses and digit runs that look like phone numbers in a page's
 * text, and records each as an ActionItem on that page. annotate first checks whether a link was
 * cut at the boundary with the previous page and moves its head onto this page. scan then collects
 * matches into three vectors, and insertLinks turns them into items sorted by offset. The vectors
 * live only for one annotate call, while the compiled pattern and matcher are static and shared by
 * the single instance.
 */
package email40.app.util;

import email40.app.account3.ActionItem;
import email40.app.account3.BodyPage;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.regex.Context;
import email40.app.regex.GrammarCompiler;
import email40.app.regex.MatchResult;
import email40.app.regex.ParseException;
import email40.app.regex.PatternMatcher;
import email40.app.regex.Segment;

import java.util.Vector;

public final class LinkDetector {
	private static LinkDetector instance=null;

	private Segment segment=null;
	private static PatternMatcher matcher=null;
	private MatchResult result=null;
	private static Context pattern=null;
	private Vector uris=null, emails=null, telephones=null;
	private static GrammarCompiler compiler=null;

	private LinkDetector() {
		try{
			pattern=compiler.compile("[a-zA-Z]+://[^\"'\\s><(),\u4e00-\u9fa5]+|www\\.[^\"'\\s><(),\u4e00-\u9fa5]+|(\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*)|(\\d{3,15}|(\\+\\d{1,15} ?\\d{1,15})|(\\d{1,15}-\\d{1,15}-\\d{1,15}-\\d{1,15})|"+"(\\d{1,15}-\\d{1,15}-\\d{1,15})|(\\d{1,15}-\\d{1,15}))");
		}catch(ParseException e){
			System.err.print("Bad general pattern: ");
			System.err.println(e.getMessage());
			pattern=null;
		}
	}

	/**
	 * The compiler must exist before the constructor runs, because the constructor compiles the
	 * pattern with it.
	 */
	public static LinkDetector getInstance() {
		if(matcher==null) matcher=new PatternMatcher();
		if(compiler==null) compiler=new GrammarCompiler();
		if(instance==null) instance=new LinkDetector();

		return instance;
	}

	public final void annotate(PagedBody book, BodyPage page, int index) {
		// A null book or page, or a negative index, is ignored.
		if(book==null||page==null||index<0) return;

		Segment segment=null;
		int limit;
		String prev, line=page.title;
		boolean modified;
		BodyPage prevPage=null;
		prev=null;
		modified=false;
		emails=new Vector();
		uris=new Vector();
		telephones=new Vector();

		if(index>=1) {
			if((prevPage=book.loadPage(SyncManager.getInstance().getAccountName(), index-1, false))!=null) {
				prev=prevPage.title;
			}
		}

		// A link may have been split across the page boundary; rejoin it with the previous page's tail.
		if(prevPage!=null) {
			String temp;
			ActionItem lastItem=null;

			// Without items, the whole previous title is rescanned from 0. Otherwise scanning
			// restarts after the last item, or at the item itself when it reaches the end of the
			// title; in that case the item is dropped if the rejoined match moves its text.
			if(prevPage.items.size()<=0){
				temp=prev;
				limit=0;
			} else {
				lastItem=(ActionItem)prevPage.items.lastElement();

				if(lastItem.argument+lastItem.priority<prev.length()) {
					temp=prev.substring(lastItem.argument+lastItem.priority);
					limit=lastItem.argument+lastItem.priority;
				} else {
					temp=lastItem.label;
					limit=lastItem.argument;
					modified=true;
				}
			}

			segment=new Segment(temp+line);
			this.segment=segment;

			// Only the first match in the joined text is checked.
			if(matcher.match(this.segment, pattern)) {
				result=matcher.getResult();

				MatchResult result=this.result;
				int wstart=result.getStart(0);
				int wlength=result.getLength();

				// The match must start inside the previous title and run past its end. Example:
				// with title length 20 and limit 15, a match at 2 with length 10 covers 17 to 27.
				// The title then keeps its first 17 characters, and the last 3 move to the front
				// of this page's text.
				if(limit+wstart+wlength>prev.length()&&limit+wstart<prev.length()) {
					if(modified){
						prevPage.items.removeElement(lastItem);
					}

					prevPage.title=prev.substring(0, limit+wstart);
					prevPage.dirty=true;
					line=prev.substring(limit+wstart)+line;
				}
			}
		}

		// scan returns the text unchanged; only the vectors are filled.
		line=scan(line);
		insertLinks(page, line);
		emails.removeAllElements();
		uris.removeAllElements();
		telephones.removeAllElements();
		emails=null;
		uris=null;
		telephones=null;
		System.gc();
	}

	private String scan(String text) {
		segment=new Segment(text);

		while(matcher.match(segment, pattern)) {
			result=matcher.getResult();
			String word=result.toString();
			int wlength=result.getLength();
			int wstart=result.getStart(0);
			int index;

			// A match without "://" that does not start with "www" counts as an email when it
			// holds '@', and as a telephone otherwise.
			if(word.indexOf("://")==-1&&!word.startsWith("www")) {
				if(word.indexOf("@")!=-1) {
					Token token=new Token(this);

					token.start=wstart;
					token.end=wlength;
					token.text=word;
					emails.addElement(token);
				} else {
					PhoneMatch telephone=new PhoneMatch(this);

					telephone.start=wstart;
					telephone.length=wlength;
					telephone.text=word;
					telephones.addElement(telephone);
				}
			} else {
				// A URL is cut at its first ')' and its length is shortened to match.
				if((index=word.indexOf(")"))!=-1) {
					word=word.substring(0, index);
					wlength=word.length();
				}

				UrlMatch nativeUrl=new UrlMatch(this);

				nativeUrl.start=wstart;
				nativeUrl.length=wlength;
				nativeUrl.text=word;
				uris.addElement(nativeUrl);
			}
		}

		return text;
	}

	/**
	 * Item kinds are 3 for email, 1 for URL and 2 for telephone. argument holds the start offset,
	 * priority the length and label the matched text.
	 */
	private void insertLinks(BodyPage book, String text) {
		ActionItem smallItem, largeItem, temp;
		String separator="\r\n";
		Vector vector;
		int smallIndex=-1;

		vector=new Vector();
		smallItem=largeItem=null;

		for(int i=0; i<emails.size(); i++) {
			Token token=(Token)emails.elementAt(i);
			ActionItem element=new ActionItem();

			element.kind=3;
			element.argument=token.start;
			element.label=token.text;
			element.priority=token.end;
			vector.addElement(element);
		}

		for(int i=0; i<uris.size(); i++) {
			UrlMatch nativeUrl=(UrlMatch)uris.elementAt(i);
			ActionItem element=new ActionItem();

			element.kind=1;
			element.argument=nativeUrl.start;
			element.label=nativeUrl.text;
			element.priority=nativeUrl.length;
			vector.addElement(element);
		}

		for(int i=0; i<telephones.size(); i++) {
			PhoneMatch phone=(PhoneMatch)telephones.elementAt(i);
			ActionItem element=new ActionItem();

			element.kind=2;
			element.argument=phone.start;
			element.label=phone.text;
			element.priority=phone.length;
			vector.addElement(element);
		}

		// Sort the items by their start offset.
		for(int m=0; m<vector.size(); m++) {
			// Selection sort: largeItem tracks the smallest offset from m onwards and is swapped
			// into place m.
			smallItem=(ActionItem)vector.elementAt(m);
			largeItem=(ActionItem)vector.elementAt(m);

			smallIndex=m;

			for(int n=m+1; n<vector.size(); n++) {
				temp=(ActionItem)vector.elementAt(n);

				if(largeItem.argument>temp.argument){
					smallIndex=n;
					largeItem=temp;
				}
			}

			vector.setElementAt(smallItem, smallIndex);
			vector.setElementAt(largeItem, m);
		}

		for(int i=0; i<vector.size(); i++) {
			ActionItem element=(ActionItem)vector.elementAt(i);
			// New items are appended after any items the page already has.
			book.items.addElement(element);
		}

		// Separate adjacent links with a line break and shift the following offsets.
		for(int i=0; i<book.items.size()-1; i++) {
			smallItem=(ActionItem)book.items.elementAt(i);
			largeItem=(ActionItem)book.items.elementAt(i+1);

			// Example: an email at 0 with length 5 followed by a URL at 5 gets "\r\n" inserted at
			// 5. The URL and every later item then move forward by 2, the URL to argument 7.
			if(smallItem.argument+smallItem.priority==largeItem.argument) {
				text=text.substring(0,smallItem.priority+smallItem.argument)+(String)separator+text.substring(largeItem.argument);

				for(int m=i+1; m<book.items.size(); m++) {
					temp=(ActionItem)book.items.elementAt(m);
					temp.argument+=((String)separator).length();
				}
			}
		}

		book.title=text;
	}
}
