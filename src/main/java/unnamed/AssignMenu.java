/*
 * Runs a clan member screen: it lists members with an online status and role icon, lets the user
 * pick one, then pick one of two actions that each send a request changing that member's kind. The
 * screen moves through byte states: 4 loads images and sends a request, 3 waits for
 * ClanData.isExpanded, 0 browses the list, 1 picks an action, 5 waits for ClanData.hasBonus, and 2
 * shows a message and then returns to 0. Callers invoke beginLoad first, then update and paint
 * every frame and handleKey on input. selectedRow indexes the parallel ClanData arrays that all
 * methods read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AssignMenu {
	private MainCanvas owner;
	private int rowHeight;
	private int visibleRows;
	private int topPad;
	private int panelHeight;
	private int scrollOffset;
	private int selectedRow;
	private int subSelected;
	private static String[] actionLabels={"\u041d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435"," \u041e\u0442 "};
	private byte state;
	private static final String[] statusLabels={"\u041e\u0444\u0444\u043b\u0430\u0439\u043d","\u041e\u043d\u043b\u0430\u0439\u043d"};
	public AssignMenu(MainCanvas parent){
		owner=parent;
		// Two pixels of spacing are added under each line of text. Example: a 12 px font gives
		// rowHeight 14, panelHeight 20+14+15+13=62, and visibleRows (153-15-62)/14=5.
		rowHeight=ScreenUtil.getDefaultFont().getHeight()+2;
		topPad=15;
		panelHeight=20+rowHeight+15+13;
		visibleRows=(153-topPad-panelHeight)/rowHeight;
		// -1 here means nothing is listed or selected, and paintList draws no rows while
		// scrollOffset is negative.
		scrollOffset=-1;
		selectedRow=-1;
		subSelected=-1;
	}
	/**
	 * The next update call sees state 4, loads images and sends the request.
	 */
	public final void beginLoad(){
		state=4;
		ScreenUtil.frameCounter=0;	
	}
	/**
	 * Releases everything reloadOthers loaded and clears the member arrays before the screen is
	 * left.
	 */
	private static void reloadData(){
		ClanData.clearArrays();
		GameImages.releaseFactionAppointBig();
		GameImages.releaseFactionExcludeBig();
		GameImages.releaseFactionAppointSmall();
		GameImages.releaseFactionExcludeSmall();
		GameImages.releaseFactionAssistant();
		GameImages.releaseFactionManager();		
	}
	/**
	 * Branches first on state and then on the input code. Row moves stay inside the current page;
	 * input codes 0 and 2 turn pages and wrap between the first and last page.
	 */
	public final void handleKey(int inputKind){
		if(state==0){
			if(inputKind==5||inputKind==21){
				// With an empty list selectedRow is -1, so the action chooser never opens.
				if(selectedRow!=-1){
					subSelected=0;
					state=1;
					return;
				}
			}else if(inputKind==22){
				reloadData();
				owner.leaveScreen(22);
				owner.changeScreen(21);
				return;
			}else if(inputKind==3){
				// localRow is the selection's position inside the visible page, so up stops at the
				// page's first row instead of scrolling.
				int localRow=selectedRow-scrollOffset;
				if(localRow>0){
					selectedRow--;
					return;
				}
			}else if(inputKind==1){
				int localRow=selectedRow-scrollOffset;
				// Down stops at the page's last row or at the list's last member, whichever comes
				// first.
				if(localRow<visibleRows-1&selectedRow+1<ClanData.getCount()){
					selectedRow++;
					return;
				}
			}else if(inputKind==0){
				if(scrollOffset>0){
					scrollOffset-=visibleRows;
					selectedRow=scrollOffset;
					return;
				}else if(visibleRows<ClanData.getCount()){
					scrollOffset=(ClanData.getCount()+visibleRows-1)/visibleRows;
					scrollOffset--;
					scrollOffset*=visibleRows;
					selectedRow=scrollOffset;
					return;
				}
			}else if(inputKind==2){
				if(scrollOffset+visibleRows<ClanData.getCount()){
					scrollOffset+=visibleRows;
					selectedRow=scrollOffset;
					return;
				}else if(scrollOffset!=0){
					scrollOffset=0;
					selectedRow=scrollOffset;
					return;
				}
			}
		}else if(state==1){
			if(inputKind==5||inputKind==21){
				int playerId=ClanData.getIds()[selectedRow];
				byte currentKind=ClanData.getKinds()[selectedRow];
				// Kind 2 members are refused for both actions before any request is sent.
				if(currentKind==2){
					UiRenderer.showMessage("\u0412\u044b \u043d\u0435\u043c\u043e\u0436\u0435\u0442\u0435 \u043d\u0430\u0437\u043d\u0430\u0447\u0430\u0442\u044c \u0438 \u0443\u0434\u0430\u043b\u044f\u0442\u044c Bangzhu ",(byte)1);
					state=2;
					return;
				}
				if(subSelected==0){
					if(currentKind==1){
						UiRenderer.showMessage("\u042f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0437\u0430\u043a\u043e\u043d\u043d\u044b\u043c \u043e\u0441\u0443\u0449\u0435\u0441\u0442\u0432\u043b\u0435\u043d\u0438\u0435\u043c, \u043d\u0435 \u043d\u0443\u0436\u0434\u0430\u0435\u0442\u0441\u044f \u043a \u043f\u0435\u0440\u0435\u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044e",(byte)1);
						state=2;
						return;
					}
					// The reply flag is cleared before sending, so update waits in state 5 for a
					// fresh reply instead of reading an old one.
					ClanData.setHasBonus(false);
					// Action byte 1 here and 0 below tell the request which of the two actions to
					// apply to playerId.
					PacketSender.sendByteShortInt(PlayerState.getInstance().dayIndex,(byte)1,MainCanvas.getShortValue(),playerId);
					state=5;
					ScreenUtil.frameCounter=0;
					return;
				}else if(subSelected==1){
					if(currentKind==0){
						UiRenderer.showMessage("\u042f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u043e\u0431\u044b\u0447\u043d\u044b\u043c \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0435\u043c, \u043d\u0435\u043b\u044c\u0437\u044f \u0443\u0434\u0430\u043b\u0438\u0442\u044c",(byte)1);
						state=2;
						return;
					}
					ClanData.setHasBonus(false);
					PacketSender.sendByteShortInt(PlayerState.getInstance().dayIndex,(byte)0,MainCanvas.getShortValue(),playerId);
					state=5;
					ScreenUtil.frameCounter=0;
					return;
				}
			}else if(inputKind==22){
				state=0;
				return;
			}else if(inputKind==0){
				// subSelected stays within 0..actionLabels.length-1, which is 0..1.
				if(subSelected>0)
					subSelected--;
			}else if(inputKind==2){
				if(subSelected<actionLabels.length-1)
					subSelected++;
			}
		}else if(state==2){
			if(inputKind==5||inputKind==21||inputKind==22){
				state=0;
			}else if(inputKind==3){
				UiRenderer.scrollMessageUp();
			}else if(inputKind==1){
				UiRenderer.scrollMessageDown();
			}
		}
	}
	private static void reloadOthers(){
		GameImages.loadFactionAppointBig();
		GameImages.loadFactionExcludeBig();
		GameImages.loadFactionAppointSmall();
		GameImages.loadFactionExcludeSmall();
		GameImages.loadFactionAssistant();
		GameImages.loadFactionManager();		
	}
	public final void update(){
		// There is no else before the state 3 check, so the same call already tests isExpanded
		// right after the request goes out.
		if(state==4){
			reloadOthers();
			// The flag is reset before the request is sent, so a true value left from an earlier
			// load cannot end the wait early.
			ClanData.setExpanded(false);
			state=3;
			ScreenUtil.frameCounter=0;
			PacketSender.sendBlankCommand(PlayerState.getInstance().dayIndex);
		}
		if(state==3){
			if(ClanData.isExpanded()){
				resetSelection();
				subSelected=-1;
				state=0;
			}
		}else if(state==5){
			if(ClanData.hasBonus()){
				byte bonus=ClanData.getBonus();
				StringBuffer sb=new StringBuffer();
				// Reply code 0 is success. The local kind is updated to match the action, so the
				// list shows the new icon without a reload.
				if(bonus==0){
					sb.append(ClanData.getNames()[selectedRow]);
					if(subSelected==0){
						sb.append("\u042d\u0442\u043e - \u0437\u0430\u043a\u043e\u043d\u043d\u043e\u0435 \u043e\u0441\u0443\u0449\u0435\u0441\u0442\u0432\u043b\u0435\u043d\u0438\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u043e \u043d\u0430 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0438 \u0438 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0438 Bangzhu");
						ClanData.setKindAt(selectedRow,(byte)1);
					}else if(subSelected==1){
						sb.append("\u042d\u0442\u043e - \u043e\u0431\u044b\u0447\u043d\u044b\u0435 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0438");
						ClanData.setKindAt(selectedRow,(byte)0);
					}
				}else if(bonus==1){
					sb.append("\u041d\u0435\u043a\u043e\u043c\u043f\u0435\u0442\u0435\u043d\u0442\u043d\u043e\u0441\u0442\u044c Bangzhu");
				}else if(bonus==2){
					sb.append("\u0422\u0430\u043a\u0438\u0435 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0438 \u043d\u0435\u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u044e\u0442");
				}else if(bonus==3){
					sb.append("\u0414\u043e\u043b\u0436\u043d\u044b \u043f\u0440\u043e\u043a\u0430\u0447\u0438\u0432\u043e\u0432\u0430\u0442\u044c \u0434\u043e \u043c\u0430\u043a\u0441\u0438\u043c\u0443\u043c\u0430, \u0437\u0430\u0442\u0435\u043c \u0443\u043b\u0443\u0447\u0448\u0430\u0442\u044c \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0435 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f");
				}else if(bonus==4){
					sb.append("\u0414\u0440\u0443\u0433\u0438\u0435 \u043e\u0448\u0438\u0431\u043a\u0438");
				}else if(bonus==5){
					sb.append("Bangzhu \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d \u043a\u0430\u043a \u0437\u0430\u043a\u043e\u043d\u043d\u043e\u0435 \u043e\u0441\u0443\u0449\u0435\u0441\u0442\u0432\u043b\u0435\u043d\u0438\u0435");
				}else{
					sb.append("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
				}
				UiRenderer.showMessage(sb.toString(),(byte)1);
				state=2;
			}
		}
	}
	/**
	 * Used after each load so the list starts at its top row, or with no selection when the list
	 * is empty.
	 */
	private void resetSelection(){
		if(ClanData.getCount()==0){
			scrollOffset=-1;
			selectedRow=-1;
		}else{
			selectedRow=0;
			scrollOffset=0;
		}
	}

	public final void paint(Graphics g){
		// The three waiting states draw only the wait indicator; state 2 draws the list with the
		// message over it.
		if(state==4||state==3||state==5){
			UiRenderer.paintWaiting(g);
		}else{
			paintList(g);
			if(state==2)
				UiRenderer.paintMessage(g);
			UiRenderer.paintFrameBottom(g);
		}
	}

	private void paintList(Graphics g){
		UiRenderer.paintLeftPanel(g);
		owner.npcMenu2.paint(g,true);
		g.setClip(0,0,GameConstants.statusCode,GameConstants.roundTimer);
		// total is the number of members from the page start to the end of the list. Drawing stops
		// at this or at visibleRows, whichever is smaller.
		int total=scrollOffset<0?0:ClanData.getCount()-scrollOffset;
		for(int row=0;row<visibleRows&row<total;row++){
			int rowY=UiRenderer.panelTop+topPad+row*rowHeight;
			if(row+scrollOffset==selectedRow){
				g.setColor(0x93ffb9);
			}else{
				g.setColor(0xffffff);
			}
			// Anchor TOP|RIGHT puts each name's right edge at x 107; the status text is drawn
			// TOP|LEFT from x 112.
			g.drawString(ClanData.getNames()[row+scrollOffset],
				107,rowY,
				0x10|0x8);
			// The level value indexes statusLabels directly, so only 0 and 1 have a label.
			byte st=ClanData.getLevels()[row+scrollOffset];
			g.drawString(statusLabels[st],
				112,
				rowY,
				0x14);
			byte kind=ClanData.getKinds()[row+scrollOffset];
			// Only kinds 2 and 1 get an icon; kind 0 rows show none.
			if(kind==2){
				g.drawImage(GameImages.getFactionManager(),
					47,
					rowY+2,
					0x14);
			}else if(kind==1){
				g.drawImage(GameImages.getFactionAssistant(),
					47,
					rowY+2,
					0x14);
			}
		}
		// Buttons are 20 px wide and are centred in a 132 px span starting at x 33. Example: with
		// 2 labels, 33+((132-40)>>1)=79, so the button centres are at 89 and 109.
		int startX=33+((132-0x14*actionLabels.length)>>1);
		int btnY=UiRenderer.panelTop+153-0x14-rowHeight-15-13;
		g.setClip(0,0,GameConstants.statusCode,GameConstants.roundTimer);
		for(int k=0;k<actionLabels.length;k++){
			// Only the highlighted button, and only while the chooser is open, is drawn large with
			// its caption under it.
			if(k==subSelected&state==1){
				if(k==0){
					g.drawImage(GameImages.getFactionAppointBig(),
						startX+0x14*k+0xA,btnY+0xA,
						0x2|0x1);
				}else if(k==1){
					g.drawImage(GameImages.getFactionExcludeBig(),
						startX+0x14*k+0xA,btnY+0xA,
						0x2|0x1);
				}
				g.setColor(0xffffff);
				g.drawString(actionLabels[k],
					startX+0x14*k+0xA,
					btnY+0x14,
					0x10|0x1);
			}else{
				if(k==0){
					g.drawImage(GameImages.getFactionAppointSmall(),
						startX+0x14*k+0xA,btnY+0xA,
						0x2|0x1);
				}else if(k==1){
					g.drawImage(GameImages.getFactionExcludeSmall(),
						startX+0x14*k+0xA,btnY+0xA,
						0x2|0x1);
				}
			}
		}
		int pageY=UiRenderer.panelTop+153-15-13;
		GameImages.drawArrowUp(g,70,pageY);
		GameImages.drawArrowDown(g,0x79,pageY);
		// Shows the current page of the total. Example: scrollOffset 10 with 5 rows and 12 members
		// gives page 3 of 3.
		GameImages.drawValuePairWide(g,scrollOffset/visibleRows+1,
			(ClanData.getCount()+visibleRows-1)/visibleRows,
			99,pageY);
	}
}
