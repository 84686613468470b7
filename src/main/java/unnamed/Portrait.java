/*
 * Draws an NPC image, an optional label centred above it and a bobbing marker icon chosen by
 * GameData flags. loadImage must run before draw or the size getters, since they read image.
 * animFrame is shared by all instances and is advanced by advanceAnimFrame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Portrait {
	public int id;
	public String label;
	public short type;
	private Image image;
	private static int animFrame=0;
	public final void draw(Graphics graphics,int _x,int _y,short flags){
		graphics.setClip(_x,_y,image.getWidth(),image.getHeight());
		graphics.drawImage(image,_x,_y,0x14);
		if(GameConstants.sortMode>0){
			graphics.setClip(0,0,GameConstants.statusCode,GameConstants.roundTimer);
			graphics.setColor(0xff);
			if(label.equals("%eb")||label.equals("%hb")){
				System.out.println("%eb="+label);
				// label is overwritten, so the placeholder is replaced only once for this
				// instance.
				label=GameState4.getTitle();
				System.out.println("%eb");
			}else if(label.equals("%eg")||label.equals("%hg")){
				System.out.println("%eg="+label);
				label=GameState4.getSubtitle();
			}
			if(label==null)label="null";
			graphics.drawString(label,
				_x+(image.getWidth()-ScreenUtil.defaultFont.stringWidth(label)>>1),
				_y-ScreenUtil.defaultFont.getHeight(),
				0x14);
		}
		if(GameData.getLevelValue(flags)==1){
			graphics.setClip(0,0,GameConstants.statusCode,GameConstants.roundTimer);
			// animFrame 0..15 shifted right by 2 gives 0..3, so the marker bobs between -2 and 1
			// pixels.
			int offset=(animFrame>>2)-(0x4>>1);
			graphics.drawImage(GameImages.getWenhao(),
				_x+(image.getWidth()>>1),
				_y+offset,
				0x1|0x20);
			// When both flags are set, only the first marker is drawn.
			return;
		}
		if(GameData.getFlagValue(flags)==1){
			graphics.setClip(0,0,GameConstants.statusCode,GameConstants.roundTimer);
			int offset=(animFrame>>2)-(0x4>>1);
			graphics.drawImage(GameImages.getGantan(),
				_x+(image.getWidth()>>1),
				_y+offset,
				0x1|0x20);
		}
	}
	public final void loadImage(int imageId){
		id=imageId;
		image=ScreenUtil.loadNpcImage(imageId);
		if(image==null){
			// Image id 1 is the fallback when the requested image cannot be loaded.
			image=ScreenUtil.loadNpcImage(1);
		}
	}
	public final int getWidth(){
		return image.getWidth();
	}
	public final int getHeight(){
		return image.getHeight();
	}
	public static void advanceAnimFrame(){
		animFrame=(animFrame+1)%16;
	}
	public final void clear(){
		label=null;
		image=null;
	}
}
