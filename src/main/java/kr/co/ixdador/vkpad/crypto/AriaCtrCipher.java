package kr.co.ixdador.vkpad.crypto;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * CTRモードのARIA暗号です。暗号化と復号は同じ変換です。
 */
public final class AriaCtrCipher {
   
   /*** 鍵 */
   private byte[] key;
   
   /*** 初期カウンタ（IV） */
   private byte[] iv;
   
   /**
    * 鍵を指定します。
    * @param key 鍵
    */
   public final void setKey(byte[] key){
      this.key = key;
   }
   
   /**
    * IVを指定します。
    * @param iv IV
    */
   public final void setIv(byte[] iv){
      this.iv = iv;
   }
   
   /**
    * データを変換（暗号化）します。
    * @param data 入力データ
    * @return 変換後のデータ
    */
   public final byte[] process(byte[] data){
      // A new cipher is built on every call, so the counter always restarts at the IV; the same
      // key and IV give the same keystream, which is why decrypt can simply call process.
      StreamCipher cipher = SICBlockCipher.newInstance(new ARIAEngine());
      cipher.init(true, new ParametersWithIV(new KeyParameter(key), iv));
      // CTR output is exactly as long as the input, with no padding.
      byte[] out = new byte[data.length];
      cipher.processBytes(data, 0, data.length, out, 0);
      return out;
   }
   
   /**
    * データを復号します。
    * @param data 暗号化データ
    * @return 復号後のデータ
    */
   public final byte[] decrypt(byte[] data){
      // Decryption is the same transform because CTR XORs the data with a keystream that depends
      // only on the key and IV.
      return process(data);
   }
}
