/*
 * Supplies a fixed VKID length of 16 bytes, the same on every call.
 */
package kr.co.ixdador.vkpad.filters;

/**
 * VK-PADの設定値です。
 */
public final class VKPadConfig {
   
   /**
    * VKIDの長さ（バイト）を取得します。
    * @return VKIDのバイト数
    */
   public static final int getVkpadIDLength(){
      return 16;
   }
}
