package kr.co.ixdador.vkpad.keypad;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * キーパッドの区画：固定キー、ランダムグループ、描画したPNGです。
 */
public final class Layout implements Serializable {
   
   /*** 区画名 */
   private String name;
   
   /*** 固定キーのリスト */
   private LinkedList fixedKeys;
   
   /*** ランダムグループのリスト */
   private LinkedList randomGroups;
   
   /*** 区画のPNGデータ */
   private byte[] encodedData;
   
   /**
    * 初期化
    * @param name 区画名
    * @param fixedKeys 固定キーのリスト
    * @param randomGroups ランダムグループのリスト
    */
   public Layout(String name, LinkedList fixedKeys, LinkedList randomGroups){
      this.name = name;
      // The lists are stored as passed, not copied.
      this.fixedKeys = fixedKeys;
      this.randomGroups = randomGroups;
   }
   
   /**
    * 区画名を取得します。
    * @return 区画名
    */
   public final String getName(){
      return name;
   }
   
   /**
    * 固定キーのリストを取得します。
    * @return 固定キーのリスト
    */
   public final LinkedList getFixedKeys(){
      return fixedKeys;
   }
   
   /**
    * ランダムグループのリストを取得します。
    * @return ランダムグループのリスト
    */
   public final LinkedList getRandomGroups(){
      return randomGroups;
   }
   
   /**
    * 区画のPNGデータを取得します。
    * @return PNGデータ
    */
   public final byte[] getEncodedData(){
      // This is null until setEncodedData is called.
      return encodedData;
   }
   
   /**
    * 区画のPNGデータを指定します。
    * @param encodedData PNGデータ
    */
   public final void setEncodedData(byte[] encodedData){
      this.encodedData = encodedData;
   }
}
