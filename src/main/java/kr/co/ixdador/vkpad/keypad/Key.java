package kr.co.ixdador.vkpad.keypad;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * キーパッドの一つのキー：文字、領域、キャラクター画像です。
 */
public final class Key implements Serializable {
   
   /*** 文字 */
   private String character;
   
   /*** 領域 */
   private Region area;
   
   /*** キャラクター画像 */
   private SerializableImage image;
   
   /**
    * 初期化
    * @param character 文字
    * @param area 領域
    * @param image キャラクター画像
    */
   public Key(String character, Region area, BufferedImage image){
      this.character = character;
      this.area = area;
      // BufferedImage is not Serializable, so it is wrapped to let the key be stored in a session
      // and serialized.
      this.image = new SerializableImage(image);
   }
   
   /**
    * 文字を取得します。
    * @return 文字
    */
   public final String getCharacter(){
      return character;
   }
   
   /**
    * 領域を取得します。
    * @return 領域
    */
   public final Region getArea(){
      return area;
   }
   
   /**
    * キャラクター画像を取得します。
    * @return キャラクター画像
    */
   public final BufferedImage getImage(){
      return image.getImage();
   }
   
   /**
    * 座標がキーの領域内にあるかどうかを判定します。
    * @param point 座標
    * @return 領域内の場合、true
    */
   public final boolean containsPoint(Point point){
      // The bounds are half-open, as in Region.contains.
      return area.contains(point);
   }
}
