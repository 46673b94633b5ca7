package kr.co.ixdador.vkpad.keypad;

import java.io.Serializable;

/**
 * 原点と幅・高さで表す矩形の領域です。
 */
public final class Region implements Serializable {
   
   /*** 原点（左上） */
   private Point origin;
   
   /*** 幅 */
   private int width;
   
   /*** 高さ */
   private int height;
   
   /**
    * 初期化
    * @param origin 原点
    * @param width 幅
    * @param height 高さ
    */
   public Region(Point origin, int width, int height){
      this.origin = origin;
      this.width = width;
      this.height = height;
   }
   
   /**
    * 原点を取得します。
    * @return 原点
    */
   public final Point getOrigin(){
      return origin;
   }
   
   /**
    * 原点を指定します。
    * @param origin 原点
    */
   public final void setOrigin(Point origin){
      this.origin = origin;
   }
   
   /**
    * 幅を取得します。
    * @return 幅
    */
   public final int getWidth(){
      return width;
   }
   
   /**
    * 高さを取得します。
    * @return 高さ
    */
   public final int getHeight(){
      return height;
   }
   
   /**
    * 座標が領域内にあるかどうかを判定します。
    * @param point 座標
    * @return 領域内の場合、true
    */
   public final boolean contains(Point point){
      // Right and bottom edges are excluded: with origin (20,40) and width 20, x=39 is inside and
      // x=40 is not.
      return origin.getX() <= point.getX() && point.getX() < origin.getX() + width
         && origin.getY() <= point.getY() && point.getY() < origin.getY() + height;
   }
}
