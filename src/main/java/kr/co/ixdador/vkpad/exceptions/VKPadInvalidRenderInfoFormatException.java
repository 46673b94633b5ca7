/*
 * Checked exception for a rejected keypad definition; the tests expect "invalid randomGroup.type"
 * for an unknown group type.
 */
package kr.co.ixdador.vkpad.exceptions;

/**
 * VK-PADの描画情報形式が不正の場合の例外です。
 */
public class VKPadInvalidRenderInfoFormatException extends Exception {
   
   /**
    * 初期化
    * @param message エラーメッセージ
    */
   public VKPadInvalidRenderInfoFormatException(String message){
      super(message);
   }
}
