/*
 * Wraps a character image so it can be held by serializable objects without making the image
 * itself part of serialization.
 */
package kr.co.ixdador.vkpad.keypad;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * オブジェクトの「直列化」を可能にするため、{@link Serializable}インターフェースを実装した、キャラクター画像のクラスです。 
 */
public final class SerializableImage implements Serializable {
   
   /**
    * Transient, so default serialization skips the image and a deserialized instance returns null
    * from getImage.
    */
   private transient BufferedImage image;

   /**
    *初期化
    *@param image イメージ
    */
   public SerializableImage(final BufferedImage image)
   {
      this.image = image;
   }

   /**
    * イメージを取得します。
    * @return イメージ
    */
   public final BufferedImage getImage(){
      return image;
   }
}
