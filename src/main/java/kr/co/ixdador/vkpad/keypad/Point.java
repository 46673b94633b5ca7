package kr.co.ixdador.vkpad.keypad;

import java.io.Serializable;

/**
 * キーパッド上の座標（ピクセル）です。
 */
public final class Point implements Serializable {
   
   /*** X座標 */
   private int x;
   
   /*** Y座標 */
   private int y;
   
   /**
    * 初期化
    * @param x X座標
    * @param y Y座標
    */
   public Point(int x, int y){
      // Point defines no equals, so list lookups such as indexOf and containsAll compare Points by
      // identity.
      this.x = x;
      this.y = y;
   }
   
   /**
    * X座標を取得します。
    * @return X座標
    */
   public final int getX(){
      return x;
   }
   
   /**
    * Y座標を取得します。
    * @return Y座標
    */
   public final int getY(){
      return y;
   }
}
