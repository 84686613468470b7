/*
 * Stores chat messages as entries in parallel vectors, and keeps a second set of parallel vectors
 * holding wrapped display lines, each tagged with its message id. addMessage formats and appends
 * an entry, keeping at most maxCount per type. syncLines wraps entries added after a given id into
 * lines, and trimLineGroups keeps at most maxCount message groups. Both writers lock on texts. The
 * lookup helpers treat consecutive lines that share an id as one message group.
 */
package unnamed;

import java.util.Vector;

public final class MessageLog {
	private static Vector ids=new Vector();
	private static Vector types=new Vector();
	private static Vector channels=new Vector();
	private static Vector senders=new Vector();
	private static Vector texts=new Vector();
	private static int focusIndex=-1;
	private static Vector lineChannels=new Vector();
	private static Vector lineSenders=new Vector();
	private static Vector lineTexts=new Vector();
	private static Vector lineIds=new Vector();
	private static byte filterType=-1;
	private static int maxCount=10;
	private static int nextId=0;
	/**
	 * Counts the wrapped lines that belong to one message id.
	 */
	public static int countLines(int id){
		int count=0;
		for(int i=0;i<lineIds.size();i++){
			int lineId=(Integer)lineIds.elementAt(i);
			if(lineId==id)count++;
		}
		return count;
	}
	/**
	 * Returns the index of the first line after startIndex's group, or -1 if that group runs to
	 * the end. Example: ids [7,7,8] from index 0 give 2.
	 */
	public static int findNextGroup(int startIndex){
		int result=-1;
		int currentId=(Integer)lineIds.elementAt(startIndex);
		for(int i=startIndex;i<lineIds.size()-1;i++){
			if(currentId!=(Integer)lineIds.elementAt(i+1)){
				result=i+1;
				break;
			}
		}
		return result;
	}
	// Returns the first line of the message group that precedes startIndex
	public static int findGroupStart(int startIndex){
		int result=-1;
		int currentId=-1;
		for(int i=startIndex-1;i>=0;i--){
			if(currentId==-1){
				currentId=(Integer)lineIds.elementAt(i);
			}
			if(currentId!=(Integer)lineIds.elementAt(i)){
				result=i+1;
				break;
			}
			if(i==0){
				result=0;
				break;
			}
		}
		return result;
	}
	public static void addMessage(byte type,int channelId,String sender,String text,byte sort_a,String receiver){
		if(channelId==PlayerState.getInstance().dayIndex){
			if(sender!=PlayerState.getInstance().message){
			}
		}else{
			PlayerState.getInstance();
		}
		String prefix=null;
		// Types 0 to 5 each get their own bracketed prefix placed before the sender.
		switch(type){
		case 0:prefix="[\u041c\u0438\u0440]";break;
		case 1:prefix="[\u0420\u0430\u0441\u0430]";break;
		case 2:prefix="[\u041b\u043e\u043a\u0430]";break;
		case 3:prefix="[\u041a\u043e\u043c\u0430\u043d\u0434\u0430]";break;
		case 4:prefix="[\u041a\u043b\u0430\u043d]";break;
		case 5:prefix="[\u041f\u0440\u0438\u0432\u0430\u0442]";break;
		}
		StringBuffer full=new StringBuffer(prefix);
		full.append(sender);
		if(receiver!=null&&receiver.length()>0){
			full.append("К");
			full.append(receiver);
			full.append("Сказать");
		}
		full.append(": ");
		full.append(text);
		// sort_a values 1 to 10 append a two-character code; any other value appends nothing.
		if(sort_a==1)full.append("/n");
		else if(sort_a==2)full.append("/o");
		else if(sort_a==3)full.append("/p");
		else if(sort_a==4)full.append("/q");
		else if(sort_a==5)full.append("/r");
		else if(sort_a==6)full.append("/s");
		else if(sort_a==7)full.append("/t");
		else if(sort_a==8)full.append("/u");
		else if(sort_a==9)full.append("/v");
		else if(sort_a==10)full.append("/w");
		synchronized(texts){
			ids.addElement(new Integer(nextId));
			types.addElement(new Byte(type));
			channels.addElement(new Integer(channelId));
			senders.addElement(sender);
			texts.addElement(full.toString());
			// focusIndex holds the newest id that passes the filter; syncLines returns early when
			// the caller is already at it.
			if(filterType==-1||filterType==type){
				focusIndex=nextId;
			}
			// The count includes the new entry, so once a type exceeds maxCount its oldest entry
			// is dropped and 10 per type remain.
			int count=countType(type);
			if(count>maxCount)
				trimType(type);
			// Ids wrap at 1000000.
			nextId=(nextId+1)%1000000;
		}
	}
	private static int countType(byte type){
		int total=ids.size();
		if(type==-1)return total;
		int count=0;
		for(int i=0;i<total;i++){
			Byte storedType=(Byte)types.elementAt(i);
			if(storedType.byteValue()==type)count++;
		}
		return count;
	}
	private static void removeEntry(int index){
		ids.removeElementAt(index);
		types.removeElementAt(index);
		channels.removeElementAt(index);
		senders.removeElementAt(index);
		texts.removeElementAt(index);
	}
	private static void trimType(byte type){
		for(int i=0;i<ids.size();i++){
			Byte storedType=(Byte)types.elementAt(i);
			if(storedType.byteValue()==type){
				removeEntry(i);
				break;
			}
		}
	}
	private static int indexOfId(int id){
		int match=-1;
		for(int i=0;i<ids.size();i++){
			Integer storedId=(Integer)ids.elementAt(i);
			int sid=storedId.intValue();
			if(sid==id){
				match=i;
				break;
			}
		}
		return match;
	}
	/**
	 * Takes the id of the last message the caller already wrapped and returns the id of the last
	 * one it wraps now, for the caller to pass back next time.
	 */
	public static int syncLines(int lastId){
		int resultId=lastId;
		int total=texts.size();
		if(total==0)return resultId;
		if(resultId==focusIndex)return resultId;
		synchronized(texts){
			int startIndex=-1;
			if(resultId==-1&filterType==-1){
				// With no filter and no id yet, only the newest maxCount entries are wrapped.
				// Example: 15 entries give startIndex 4, so entries 5..14 are processed; with 6
				// entries it clamps to -1 and all are processed.
				startIndex=total-maxCount-1;
				if(startIndex<-1)startIndex=-1;
			}else{
				if(resultId!=-1)
					startIndex=indexOfId(resultId);
			}
			Integer processedId=null;
			Integer ch=null;
			String sender=null;
			Byte type=null;
			String text=null;
			for(int i=startIndex+1;i<texts.size();i++){
				type=(Byte)types.elementAt(i);
				if(filterType!=-1&type.byteValue()!=filterType) continue;
				processedId=(Integer)ids.elementAt(i);
				ch=(Integer)channels.elementAt(i);
				sender=(String)senders.elementAt(i);
				text=(String)texts.elementAt(i);
				resultId=processedId.intValue();
				String[] wrapped=ScreenUtil.wrapTextWithIcons(text,ScreenUtil.getDefaultFont(),ListMenu.menuWidth);
				for(int j=0;j<wrapped.length;j++){
					lineChannels.addElement(ch);
					lineSenders.addElement(sender);
					lineTexts.addElement(wrapped[j]);
					lineIds.addElement(processedId);
				}
				// Trimming after each message keeps the line list at most maxCount groups long.
				trimLineGroups();
			}
		}
		return resultId;
	}
	public static void clearAll(){
		ids.removeAllElements();
		types.removeAllElements();
		texts.removeAllElements();
		senders.removeAllElements();
		channels.removeAllElements();
		clearLines();
		focusIndex=-1;
	}
	public static void clearLines(){
		lineChannels.removeAllElements();
		lineSenders.removeAllElements();
		lineTexts.removeAllElements();
		lineIds.removeAllElements();
	}
	private static void removeFirstLine(){
		lineChannels.removeElementAt(0);
		lineSenders.removeElementAt(0);
		lineTexts.removeElementAt(0);
		lineIds.removeElementAt(0);
	}
	/**
	 * Counts runs of equal ids; above maxCount it removes every line of the oldest group, which is
	 * one group per call.
	 */
	private static void trimLineGroups(){
		int groupCount=0;
		int lastId=-1;
		int totalLines=lineTexts.size();
		for(int i=0;i<totalLines;i++){
			int id=lineIdAt(i);
			if(lastId!=id){
				lastId=id;
				groupCount++;
			}
		}
		if(groupCount>maxCount){
			lastId=-1;
			for(;;){
				if(lineTexts.size()<=0)break;
				if(lastId==-1)
					lastId=lineIdAt(0);
				if(lastId!=lineIdAt(0))break;
				removeFirstLine();
			}
		}
	}
	public static int lineCount(){
		return lineTexts.size();
	}
	public static int lineIdAt(int index){
		Integer lineId=(Integer)lineIds.elementAt(index);
		return lineId.intValue();
	}
	public static String lineTextAt(int index){
		String lineText=(String)lineTexts.elementAt(index);
		return lineText;
	}
	public static void setFilter(byte newFilter){
		filterType=newFilter;
	}
}
