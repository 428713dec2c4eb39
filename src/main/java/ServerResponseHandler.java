/*
 * Decodes server replies to the game's numbered requests and builds those requests. sendRequest
 * writes the code byte and a body for that code from GameCanvas state, then hands it to the shared
 * RequestWorker with this object as listener. onResponse later gets the reply bytes with the same
 * code and updates the canvas lists, counters and records, often saving sections between
 * ResourceUtils.openRecordStore and closeRecordStore. For codes below 59 other than 57, a leading
 * true asks for a follow-up: the handler resends as 61 plus the code, and the same case decodes
 * that reply after 61 is subtracted. Messages go through showMessageNow, which replaces what is
 * shown, or queueMessage, which appends.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Every case reads and writes fields of the canvas it holds, and every request goes out through
 * the worker it holds.
 */
public final class ServerResponseHandler implements ResponseListener{
	private GameCanvas game;
	/**
	 * Taken from the canvas once, in the constructor; sendRequest enqueues every request on it.
	 */
	private RequestWorker connection;
	
	/**
	 * Queued rather than shown at once, so an error does not hide a message already on screen; the
	 * code is on the first line.
	 */
	public final void onError(int errorCode, String errorMsg) {
		queueMessage(new String[]{"出错了:"+errorCode,errorMsg});
	}

	public ServerResponseHandler(GameCanvas gameCanvas){
		this.game=gameCanvas;
		this.connection=gameCanvas.connection;
	}

	public final void onResponse(byte[] data, byte requestCode) {
		try{
			ByteArrayInputStream is=new ByteArrayInputStream(data);
			DataInputStream dis=new DataInputStream(is);
			// Code 57 is checked first, so its raw MIDI bytes are never read as a leading boolean.
			if (requestCode==57) {
				//music data from the server
				if(data.length>0){
					// The player is static and built only once; once it exists, a later 57 reply
					// only restarts it if it has stopped, and the new data is not loaded.
					if(GameCanvas.player==null){
						GameCanvas.player=Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
						GameCanvas.player.realize();
						GameCanvas.player.prefetch();
						// A loop count of -1 repeats the track without end.
						GameCanvas.player.setLoopCount(-1);
						((VolumeControl) GameCanvas.player.getControl("VolumeControl")).setLevel(GameCanvas.volume);
					}
					if(GameCanvas.player!=null&&GameCanvas.player.getState()!=Player.STARTED){
						GameCanvas.player.start();
					}
				}else{
					showMessageNow(new String[]{"找不到音乐数据","请稍后再试！"});
				}
			}else if(requestCode<59&&dis.readBoolean()){
				//the server asks for a follow-up request
				sendRequest((byte)(61+requestCode));
			}else{
				// For a first reply, the leading false has already been consumed here. A follow-up
				// reply, e.g. 65, skips that read and becomes 4.
				if(requestCode>61)
					requestCode-=61;
				switch (requestCode) {
					case 4:case 5:case 6:case 7:case 8:case 9:case 10:case 49:case 50:{
						// Reads a count, then an id and a UTF name for each entry. They are
						// appended to entries without clearing it first, and entryCount is set to
						// this reply's count only.
						int t=dis.readInt();
						for(int u=0;u<t;u++){
							NameEntry entry=new NameEntry();
							entry.id=dis.readInt();
							entry.name=dis.readUTF();
							game.entries.addElement(entry);
						}
						game.entryCount=t;
						// An empty list sets position (-1, 2) and names the kind of list that was
						// empty; a non-empty list sets (3, 2).
						if(t==0){
							game.setPosition(-1, 2);
							switch (requestCode) {
							case 4:
								showMessageNow(new String[]{"目前大厅内","没有客栈"});
								break;
							case 5:
								showMessageNow(new String[]{"目前大厅内","没有铁铺"});
								break;
							case 6:
								showMessageNow(new String[]{"目前你的级别","没有可选择的任务"});
								break;
							case 7:
								showMessageNow(new String[]{"目前你没有","可观看的公告"});
								break;
							case 8:
								showMessageNow(new String[]{"目前你没有","未读过的短信"});
								break;
							case 9:
								showMessageNow(new String[]{"目前还没有","可以融合的药品"});
								break;
							case 10:
								showMessageNow(new String[]{"目前还没有","可以融合的装备"});
								break;
							case 49:
								showMessageNow(new String[]{"目前你没有","可供选择的客栈"});
								break;
							case 50:
								showMessageNow(new String[]{"目前你没有","可供选择的商铺"});
								break;
							}
						}else{
							game.setPosition(3, 2);
						}
						break;}
					case 11:case 12:case 13:case 14:case 15:case 16:case 17:case 18:{
						// readPrice chooses a leading int (into price) or a title string.
						// skipName drops the trailing name from each entry. For example, code 16
						// reads an int header, then id, secondStat, amount and name per entry.
						boolean readPrice=true,skipName=true;
						switch (requestCode) {
						case 11:case 13:
							readPrice=false;skipName=true;break;
						case 12:case 14:
							readPrice=false;skipName=false;break;
						case 15:case 17:
							readPrice=true;skipName=true;break;
						case 16:case 18:
							readPrice=true;skipName=false;break;
						}
						if(readPrice){
							game.price=dis.readInt();
						}else{
							game.listTitle=dis.readUTF();
						}
						// Entries are appended to items; listSize counts only this reply's
						// entries.
						int l=dis.readInt();
						for(int i=0;i<l;i++){
							Coordinates t=new Coordinates();
							t.id=dis.readInt();
							t.secondStat=dis.readInt();
							t.amount=dis.readInt();
							if(!skipName){
								t.name=dis.readUTF();
							}
							game.items.addElement(t);
						}
						// Only priced lists get a selection counter for each entry, all starting
						// at zero.
						if(readPrice){
							game.selectionCounts=new int[l];
							for(int i=0;i<l;i++){
								game.selectionCounts[i]=0;
							}
						}
						game.listSize=l;
						if(l==0){
							game.setPosition(-1, 2);
							showMessageNow(new String[]{"没有数据内容"});
						}else{
							game.setPosition(3, 2);
						}
						break;}
					case 19:case 20:{
						// A header int and a type byte come before a byte count, so at most 127
						// slots are read.
						game.listHeader=dis.readInt();
						game.listType=dis.readByte();
						byte l=dis.readByte();
						for(int i=0;i<l;i++){
							Slot t=new Slot();
							t.kind=dis.readByte();
							t.amount=dis.readByte();
							game.items.addElement(t);
						}
						game.listSize=l;
						if(l==0){
							game.setPosition(-1, 2);
							showMessageNow(new String[]{"没有数据内容"});
						}else{
							game.setPosition(3, 2);
						}
						break;}
					case 21:case 22:{
						game.hintTop=dis.readUTF();
						game.hintBottom=dis.readUTF();
						// The third string is wrapped with the canvas font to the screen width
						// less 42; listSize becomes the number of wrapped lines.
						game.optionTexts=ResourceUtils.wrapText(GameCanvas.font, dis.readUTF(), game.screenWidth-42);
						game.listSize=game.optionTexts.length;
						break;}
					case 23:{
						// Splits on newlines, one option per line.
						game.optionTexts = ResourceUtils.splitString(dis.readUTF(),'\n');
						game.listSize=game.optionTexts.length;
						break;}
					case 24:{
						// This relies on entries still holding the NameEntry list selected with
						// entryIndex. entries is cleared at the end of this case.
						game.taskId=((NameEntry)game.entries.elementAt(game.entryIndex)).id;
						game.taskName=((NameEntry)game.entries.elementAt(game.entryIndex)).name;
						// The task text is joined from the current optionTexts with newlines, so
						// optionTexts must still hold this task's lines.
						game.taskText=ResourceUtils.joinStrings(game.optionTexts,'\n');
						showMessageNow(ResourceUtils.splitString(game.taskName+"：\n"+game.taskText, '\n'));
						game.taskNote=dis.readUTF();
						// Saves section 5, then reads and saves sections 6 and 7 from the reply;
						// dirty3 is raised only while those two load.
						ResourceUtils.openRecordStore();
						game.saveRecord(5);
						game.dirty3=true;
						for(int i=6;i<8;i++){
							game.readSection(dis, i);
							game.saveRecord(i);
						}
						game.dirty3=false;
						ResourceUtils.closeRecordStore();
						//drop entries that do not belong to the current chapter
						for(int i=0;i<game.characterCount;i++){
							if(((CharacterInfo)game.itemLists[0].elementAt(i)).chapter!=game.chapter){
								game.characterCount--;
								game.itemLists[0].removeElementAt(i--);
							}
						}
						for (int i = 0; i < game.battleCount; i++) {
							if(((Battle)game.itemLists[1].elementAt(i)).chapter!=game.chapter){
								game.battleCount--;
								game.itemLists[1].removeElementAt(i--);
							}
						}
						game.entries.removeAllElements();
						break;}
					case 25:case 26:case 27:case 28:case 31:case 32:case 33:case 34:case 35:case 36:case 37:case 38:{
						// A false first boolean means the server refused; the lists are left
						// alone, but pendingItems and price are still cleared below.
						if(dis.readBoolean()){
							int slotId=4;
							boolean isInt=false,isAdd=true,isLoss=false;
							// The missing breaks are deliberate. 25, 26, 27 and 28 set the loss and
							// fall into 35, 36, 37 and 38 for their slots 3, 5, 4 and 6. 31 to 34
							// only remove.
							switch (requestCode) {
							case 25:isLoss=true;
							case 35:slotId=3;break;
							case 26:isLoss=true;
							case 36:slotId=5;isInt=true;break;
							case 27:isLoss=true;
							case 37:slotId=4;break;
							case 28:isLoss=true;
							case 38:slotId=6;isInt=true;break;
							case 31:slotId=3;isAdd=false;break;
							case 32:slotId=5;isAdd=false;isInt=true;break;
							case 33:slotId=4;isAdd=false;break;
							case 34:slotId=6;isAdd=false;isInt=true;break;
							}
							// obtainCount is read before any change, so the merges below search
							// only elements that were present before this reply.
							int slots = game.pendingItems.size();
							int obtainCount = game.itemLists[slotId].size();
							if(!isAdd){
								//consume the items listed in the request
								for(int a=0;a<slots;a++){
									// Each pending item reduces only the first list element with
									// the same key, and the break then ends the search;
									// Coordinates match by id and Slots match by kind cast to
									// byte.
									for(int m=0;m<obtainCount;m++){
										if(isInt){
											if(((Unit)game.pendingItems.elementAt(a)).count!=((Coordinates)game.itemLists[slotId].elementAt(m)).id){
												continue;
											}
											((Coordinates)game.itemLists[slotId].elementAt(m)).amount-=((Unit)game.pendingItems.elementAt(a)).amount;
											// The element is removed when its amount reaches
											// exactly zero.
											if(((Coordinates)game.itemLists[slotId].elementAt(m)).amount==0){
												game.itemLists[slotId].removeElementAt(m);
												obtainCount--;
											}
										}else{
											if((byte)((Unit)game.pendingItems.elementAt(a)).count!=((Slot)game.itemLists[slotId].elementAt(m)).kind){
												continue;
											}
											((Slot)game.itemLists[slotId].elementAt(m)).amount-=((Unit)game.pendingItems.elementAt(a)).amount;
											if(((Slot)game.itemLists[slotId].elementAt(m)).amount==0){
												game.itemLists[slotId].removeElementAt(m);
												obtainCount--;
											}
										}
										break;
									}
								}
								showMessageNow(new String[]{"操作完成！"});
							}else{
								StringBuffer sb=new StringBuffer();
								// Buying codes 25 to 28 read the cost first; it is shown here and
								// taken from coins when records are saved.
								if(isLoss){
									game.price=dis.readInt();
									sb.append("你用去:").append(game.price)
									.append("\n");
								}
								int kindCount=dis.readInt();
								sb.append("得到").append(kindCount).append("类物品：\n");
								if(isInt){
									// Each kind arrives as id, amount, then two stats; an id
									// already held only gains amount and keeps its old stats and
									// name.
									for(int i=0;i<kindCount;i++){
										Coordinates t=new Coordinates();
										t.id=dis.readInt();
										t.amount=dis.readInt();
										t.firstStat=dis.readInt();
										t.secondStat=dis.readInt();
										boolean add=true;
										for(int m=0;m<obtainCount;m++){
											if(((Coordinates)game.itemLists[slotId].elementAt(m)).id==t.id){
												((Coordinates)game.itemLists[slotId].elementAt(m)).amount+=t.amount;
												add=false;
												break;
											}
										}
										if(add){
											// The name comes from the first matching id among the
											// first listSize elements of items, the named items just
											// listed; Slots listed by 19/20 or a 背包 are passed over.
											// Without a match, the name is left unset.
											for(int k=0;k<game.listSize;k++){
												if(game.items.elementAt(k) instanceof Coordinates&&t.id==((Coordinates)game.items.elementAt(k)).id){
													t.name=((Coordinates)game.items.elementAt(k)).name;
													break;
												}
											}
											game.itemLists[slotId].addElement(t);
										}
										sb.append(i+1).append(" ").append(t.name).append(t.amount)
										.append("个\n");
									}
								}else{
									for(int i=0;i<kindCount;i++){
										Slot t=new Slot();
										// Slot kinds are sent as ints but stored as bytes, and
										// itemNames is indexed by that kind.
										t.kind=(byte)dis.readInt();
										t.amount=dis.readInt();
										boolean add=true;
										for(int m=0;m<obtainCount;m++){
											if(((Slot)game.itemLists[slotId].elementAt(m)).kind==t.kind){
												((Slot)game.itemLists[slotId].elementAt(m)).amount+=t.amount;
												add=false;
												break;
											}
										}
										if(add)
											game.itemLists[slotId].addElement(t);
										sb.append(i+1).append(" ").append(GameCanvas.itemNames[t.kind]).append(t.amount)
										.append("个\n");
									}
								}
								showMessageNow(ResourceUtils.splitString(sb.toString(),'\n'));
							}
							// Coins drop by the cost only for buying codes. The slot list is
							// stored as section slotId plus 6, e.g. slot 5 as section 11.
							ResourceUtils.openRecordStore();
							if(isLoss){
								game.coins-=game.price;
								game.saveRecord(4);
							}
							game.saveRecord(slotId+6);
							ResourceUtils.closeRecordStore();
						}else{
							showMessageNow(new String[]{"操作未完成！","请稍后再试。"});
						}
						// Cleared whatever the outcome, so the next request starts with no pending
						// items.
						game.pendingItems.removeAllElements();
						game.price=0;
						break;}
					case 29:case 30:{
						// t is 0 for 29 and 1 for 30. It picks list 5 or 6, labels t and 2+t, and
						// section 11 or 12.
						int t=requestCode-29;
						if(dis.readBoolean()){
							Coordinates item=new Coordinates();
							// The id and name come from the selected entry, so entries must still
							// hold the list the request was sent from.
							item.id=((NameEntry)game.entries.elementAt(game.entryIndex)).id;
							item.name=((NameEntry)game.entries.elementAt(game.entryIndex)).name;
							item.firstStat=dis.readInt();
							item.secondStat=dis.readInt();
							item.amount=1;
							showMessageNow(new String[]{"恭喜融成：",item.name,GameCanvas.statLabels[t]+item.firstStat,
									GameCanvas.statLabels[2+t]+item.secondStat});
							// An id already held only gains one, and its stats stay as they were.
							int l=game.itemLists[5+t].size(),b=0;
							for(int i=0;i<l;i++){
								if(item.id==((Coordinates)game.itemLists[5+t].elementAt(i)).id){
									((Coordinates)game.itemLists[5+t].elementAt(i)).amount++;
									b=1;
									break;
								}
							}
							if(b==0){
								game.itemLists[5+t].addElement(item);
							}
							ResourceUtils.openRecordStore();
							game.saveRecord(11+t);
							ResourceUtils.closeRecordStore();
						}else{
							showMessageNow(new String[]{"合成失败！"});
						}
						break;}
					case 39:{
						int a=dis.readInt();
						// A zero amount changes nothing and skips the save, but the total is still
						// shown.
						if(a!=0){
							game.coins+=a;
							ResourceUtils.openRecordStore();
							game.saveRecord(4);
							ResourceUtils.closeRecordStore();
						}
						showMessageNow(new String[]{"共收取丰币："+a,"现在你拥有","（合计） "+game.coins});
						break;}
					case 41:case 44:{
						// reset goes back to the start of data and skip(1) passes the first byte.
						// The fields are therefore read from byte 1 whether or not a leading
						// boolean was consumed, as it is not in a follow-up reply.
						dis.reset();
						dis.skip(1);
						int newLevel=dis.readInt();
						int exp=dis.readInt();
						// A changed level sets hp and stamina to 100 per level; e.g. going from 3
						// to 5 reports 2 levels and sets both to 500. Section 4 is saved in any
						// case.
						if(newLevel!=game.playerLevel){
							int gained=newLevel-game.playerLevel;
							game.levelExp=exp;
							game.playerLevel=newLevel;
							game.stamina=100*game.playerLevel;
							game.hp=100*game.playerLevel;
							queueMessage(new String[]{"你升了 "+gained+" 级",
									"当前级别："+game.playerLevel,
									"级别经验："+game.levelExp});
						}
						ResourceUtils.openRecordStore();
						game.saveRecord(4);
						// Only 41 also saves sections 8 to 11.
						if(requestCode==41){
							game.saveRecord(8);
							game.saveRecord(9);
							game.saveRecord(10);
							game.saveRecord(11);
						}
						ResourceUtils.closeRecordStore();
						break;}
					case 42:
						// The image bytes start after the first byte of the reply.
						game.headerImage=Image.createImage(data,1,data.length-1);
						game.dirty=true;
						break;
					case 43:{
						// Resets to the idle task and empties lists 0 and 1; their counts are
						// zeroed at the end of the case.
						game.taskId=0;
						game.taskName="闲游状态";
						game.taskNote = "";
						game.taskText = "目前没有任务\n请到衙门领取";
						game.itemLists[0].removeAllElements();
						game.itemLists[1].removeAllElements();
						dis.reset();
						dis.skip(1);
						byte skillId=dis.readByte();
						// A skillId of -1 means no skill. In that case a nonzero bonus byte is
						// paid at ten coins each, e.g. 5 gives 50.
						int bonus=dis.readByte()*10;
						String[] lines=new String[] {"恭喜你得到",""};
						if (skillId!=-1) {
							Unit t = new Unit();
							t.kind=skillId;
							t.count=1;
							t.amount=0;
							// The skill is appended as a Unit with count 1 and amount 0, and
							// skillCount rises with it.
							game.skillCount++;
							game.itemLists[2].addElement(t);
							lines[1]="技能："+GameCanvas.skillNames[skillId];
						}else if(bonus!=0){
							game.coins+=bonus;
							lines[1]="丰币："+bonus;
						}
						ResourceUtils.openRecordStore();
						// Saves sections 4 to 8.
						for(int i=4;i<9;i++){
							game.saveRecord(i);
						}
						ResourceUtils.closeRecordStore();
						game.characterCount=game.battleCount=0;
						queueMessage(lines);
						break;}
					case 45:case 46:{
						StringBuffer sb=new StringBuffer();
						// Here entries holds Strings, not NameEntry. entryCount includes both header
						// lines, e.g. 3 results and 3 bids give 8.
						game.entries.addElement("*上期结果");
						byte l=dis.readByte();
						for(int i=0;i<l;i++){
							sb.append(i+1);
							sb.append(": ");
							sb.append(dis.readUTF());
							sb.append("/");
							sb.append(dis.readUTF());
							sb.append(" $");
							sb.append(dis.readInt());
							game.entries.addElement(sb.toString());
							sb.setLength(0);
						}
						byte l2=dis.readByte();
						game.entries.addElement("*本期竞价");
						for(int i=0;i<l2;i++){
							sb.append(i+1);
							sb.append(": ");
							sb.append(dis.readUTF());
							sb.append(" $");
							game.price=dis.readInt();
							sb.append(game.price);
							game.entries.addElement(sb.toString());
							sb.setLength(0);
						}
						game.entryCount=l+2+l2;
						// price keeps the last bid only when there are exactly 3 bids and
						// that bid is at least 2000. Otherwise it is set to 2000.
						if(game.price<2000||l2!=3){
							game.price=2000;
						}
						break;}
					case 47:case 48:
						// Only the acceptance flag is read; nothing else changes.
						if(dis.readBoolean()){
							queueMessage(new String[]{"出价成功","请等待结果"});
							break;
						}
						queueMessage(new String[]{"出价未被接受","请稍后重试"});
						break;
					case 52:case 53:case 54:{
						int l=dis.readInt();
						for(int i=0;i<l;i++){
							NameEntry t=new NameEntry();
							t.id=dis.readInt();
							t.name=dis.readUTF();
							game.entries.addElement(t);
						}
						game.entryCount=l;
						break;}
					case 55:{
						int a=dis.readInt();
						// Adds the subsidy, drops the items just handed in, and saves section 4
						// and the section named by storeSection.
						game.coins+=a;
						queueMessage(new String[]{"已经缴库","得到官府补贴","（合计）"+a});
						game.pendingItems.removeAllElements();
						ResourceUtils.openRecordStore();
						game.saveRecord(4);
						game.saveRecord(game.storeSection);
						ResourceUtils.closeRecordStore();
						break;}
					case 58:{
						int unread=dis.readInt();
						// A notice is set only when unread is nonzero, but pollCounter is reset on
						// every reply.
						if(unread!=0){
							game.noticeIndex=0;
							game.noticeText="你有"+unread+"条未读信息。";
						}
						game.pollCounter=0;
						break;}
					case 60:{
						// A false first boolean ends the case with coins and flags unchanged.
						if(!dis.readBoolean()){
							showMessageNow(new String[]{"当前的用户："+game.playerName,
									"无法登录到服务器",
									"请重新登录"});
							break;
						}
						int balance=dis.readInt();
						// The server balance replaces local coins and the difference is shown as
						// deducted or added; e.g. 500 local and 450 sent shows 50 deducted.
						if(balance!=game.coins){
							if(balance<game.coins){
								showMessageNow(new String[]{"扣丰币：",""+(game.coins-balance)});
							}else{
								showMessageNow(new String[]{"新充值：",""+(balance-game.coins)});
							}
							game.coins=balance;
						}
						game.firstLoginFlag=dis.readBoolean();
						game.secondLoginFlag=dis.readBoolean();
						ResourceUtils.openRecordStore();
						game.saveRecord(4);
						ResourceUtils.closeRecordStore();
						break;}
					default:break;
				}
			}
			dis.close();
			is.close();
		}catch (Exception e) {
			System.out.println("METHOD="+requestCode+"\n"+e.getMessage());
			GameCanvas.logError(e);
		}
	}

	public final void sendRequest(final byte requestCode) {
		try{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			// The code byte goes first, and the same code is passed to enqueue, so the reply is
			// routed back to the matching case.
			dos.writeByte(requestCode);
			// break body skips the pending item list at the end; a plain break from the switch
			// falls into it.
			body:{
			// Codes up to 61 are first requests. Higher codes are follow-ups (61 plus the first
			// code) and carry only the player name and password.
			if(requestCode<=61){
				switch(requestCode){
				case 4: case 5: case 6: case 7: case 8:
					dos.writeInt(game.bagCount);
					break body;
				case 11: case 12: case 13: case 14: case 15: case 16: case 17:
				case 18: case 19: case 20: case 21: case 22: case 23: case 24:
					// These codes send the id of the entry at entryIndex, so entries must hold
					// NameEntry objects.
					dos.writeInt(((NameEntry)game.entries.elementAt(game.entryIndex)).id);
					break body;
				case 25: case 26: case 27: case 28: case 31: case 32:
				case 33: case 34: case 35: case 36: case 37: case 38:
					dos.writeInt(((NameEntry)game.entries.elementAt(game.entryIndex)).id);
					// A plain break, so these codes also send the pending item list after the id.
					break;
				case 29:
					dos.writeInt(((NameEntry)game.entries.elementAt(game.entryIndex)).id);
					break body;
				case 30: {
					dos.writeInt(((NameEntry)game.entries.elementAt(game.entryIndex)).id);
					// The count is written as one byte, followed by each count. itemCounts is then
					// set to null, so each 30 needs a fresh array.
					int len=game.itemCounts.length;
					dos.writeByte((byte)len);
					for(int i=0;i<len;i++){
						dos.writeByte(game.itemCounts[i]);
					}
					game.itemCounts=null;
					break body;}
				case 40:
					dos.writeInt(game.coins);
					// Section 4 is saved before the coins are sent.
					ResourceUtils.openRecordStore();
					game.saveRecord(4);
					ResourceUtils.closeRecordStore();
					break body;
				case 41:{
					// Sends the player state, then the skill list from itemLists[2] as kind, count
					// and amount, then the map index, then the pending items, which are cleared at
					// once. Case 41 decodes the reply.
					dos.writeInt(game.levelExp);
					dos.writeInt(game.coins);
					dos.writeInt(game.playerLevel);
					dos.writeInt(game.hp);
					dos.writeInt(game.stamina);
					int l=game.itemLists[2].size();
					dos.writeInt(l);
					for(int i=0;i<l;i++){
						Unit t=(Unit)game.itemLists[2].elementAt(i);
						dos.writeByte(t.kind);
						dos.writeInt(t.count);
						dos.writeInt(t.amount);
					}
					dos.writeByte(game.mapIndex);
					int l2=game.pendingItems.size();
					dos.writeInt(l2);
					for(int i=0;i<l2;i++){
						dos.writeInt(((Unit)game.pendingItems.elementAt(i)).count);
						dos.writeInt(((Unit)game.pendingItems.elementAt(i)).amount);
					}
					game.pendingItems.removeAllElements();
					break body;}
				case 42:
					ResourceUtils.openRecordStore();
					game.saveRecord(4);
					ResourceUtils.closeRecordStore();
				case 56:
					ResourceUtils.openRecordStore();
					game.saveRecord(4);
					ResourceUtils.closeRecordStore();
					break body;
				case 44:
					dos.writeInt(game.levelExp);
					break body;
				case 55:
					// A plain break, so 55 also sends the pending list, preceded by mode less 12
					// as a byte.
					break;
				case 57:
					// Sends level plus one as a single byte.
					dos.writeByte(game.level+1);
					break body;
				case 60:
					dos.writeUTF(game.playerName);
					dos.writeUTF(game.password);
					break body;
				// Other codes send only the code byte.
				default:
					break body;
				}
				//requests that carry the pending item list
				if(55==requestCode){
					dos.writeByte(game.mode - 12);
				}
				// Each pending item goes out as count then amount; the list is not cleared here,
				// and the reply case clears it.
				int l=game.pendingItems.size();
				dos.writeInt(l);
				for(int i=0;i<l;i++){
					Unit t=(Unit)game.pendingItems.elementAt(i);
					dos.writeInt(t.count);
					dos.writeInt(t.amount);
				}
			}else{
				// Follow-up requests carry only the player name and password.
				dos.writeUTF(game.playerName);
				dos.writeUTF(game.password);
			}
			}
			// Sent even when the body is only the code byte; the reply later arrives in onResponse
			// or onError.
			connection.enqueue(os.toByteArray(), this, requestCode);
			dos.close();
			os.close();
		}catch(IOException e){
			GameCanvas.logError(e);
		}
	}
	
	/**
	 * Replaces any message already on screen and clears both pending flags. messageScroll[0] and [1]
	 * are kept across showMessage when a message was already open.
	 */
	private void showMessageNow(String[] messages){
		game.cancelPending=game.confirmPending= false;
		if(game.messages==null){
			game.showMessage(messages);
			return;
		}
		int a=game.messageScroll[0],b=game.messageScroll[1];
		game.showMessage(messages);
		game.messageScroll[0]=a;game.messageScroll[1]=b;
	}
	
	private void queueMessage(String[] messages){
		// Shows the lines at once when nothing is open. Otherwise they are kept in extraLines, and
		// later calls append to them, e.g. 2 queued lines then 3 more make 5.
		if(game.messages==null){
			game.showMessage(messages);
		}else if(game.extraLines==null){
			game.extraLines=messages;
		}else{
			String[] temp=game.extraLines;
			int i=temp.length,j=messages.length;
			game.extraLines=new String[i+j];
			System.arraycopy(temp, 0, game.extraLines, 0, i);
			System.arraycopy(messages, 0, game.extraLines, i, j);
		}
	}
}
