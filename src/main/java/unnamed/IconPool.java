/*
 * Keeps a fixed pool of 20 reusable Portrait objects; allocate marks the first n as active and
 * creates any missing ones, and releaseAll clears them.
 */
package unnamed;

public final class IconPool {
	private static byte count=0;
	private static Portrait[] pool=new Portrait[20];
	public static Portrait get(byte index){
		return index>=0&index<count?pool[index]:null;
	}
	public static void releaseAll(){
		for(byte i=0;i<count;i++){
			if(pool[i]!=null)
				pool[i].clear();
		}
		count=0;
	}
	public static byte getCount(){
		return count;
	}
	public static void allocate(byte n){
		count=n;
		for(int i=0;i<n;i++){
			if(pool[i]==null){
				pool[i]=new Portrait();
			}
		}
	}
}
