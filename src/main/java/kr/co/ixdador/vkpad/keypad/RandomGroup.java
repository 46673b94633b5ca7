package kr.co.ixdador.vkpad.keypad;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * 配置がランダムになるキーのグループ：種類、キー、座標です。
 */
public final class RandomGroup implements Serializable, Cloneable {
   
   /*** 種類（full, insert, insertShift） */
   private String type;
   
   /*** キーのリスト */
   private LinkedList keys;
   
   /*** 座標のリスト */
   private LinkedList points;
   
   /**
    * 初期化
    * @param type 種類
    * @param keys キーのリスト
    * @param points 座標のリスト
    */
   public RandomGroup(String type, LinkedList keys, LinkedList points){
      this.type = type;
      this.keys = keys;
      this.points = points;
   }
   
   /**
    * 種類を取得します。
    * @return 種類
    */
   public final String getType(){
      return type;
   }
   
   /**
    * キーのリストを取得します。
    * @return キーのリスト
    */
   public final LinkedList getKeys(){
      return keys;
   }
   
   /**
    * 座標のリストを取得します。
    * @return 座標のリスト
    */
   public final LinkedList getPoints(){
      return points;
   }
   
   /**
    * 同じキーと座標を持つ、リストだけ別のコピーを作成します。
    * @return コピー
    * @throws CloneNotSupportedException 複製できない場合
    */
   public final RandomGroup copy() throws CloneNotSupportedException {
      // super.clone is shallow. The lists are cloned so that changing the copy's order or length
      // leaves this group alone, while the Key and Point objects stay shared.
      RandomGroup group = (RandomGroup)super.clone();
      group.keys = (LinkedList)keys.clone();
      group.points = (LinkedList)points.clone();
      return group;
   }
}
