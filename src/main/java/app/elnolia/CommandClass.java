/*
 * Holds one command as a type, a code, a sequence number and a fixed array of operands, and
 * carries it between Android components as a Parcelable. Operands are addressed by numeric ID: the
 * public constructor creates IDs 1 to opN, setop stores a value with a type letter, and the getop
 * methods read it back converted to the wanted Java type. writeToParcel and the private Parcel
 * constructor must write and read fields in exactly the same order. A cursor lets callers walk the
 * operands in array order with firstOper and getNextOp.
 */
package app.elnolia;

import android.os.Parcel;
import android.os.Parcelable;

public class CommandClass implements Parcelable {
//создаем общий класс для комманд
//  Command codes
    public static final int CMD_CLOSE_SOCKET   =0;
    public static final int CMD_TREQ       =1;
    public static final int CMD_TANS       =2;
    public static final int CMD_PING       =4;
    public static final int CMD_PONG       =5;

        public static final int CMD_GPS_POSITION   =82;

        public static final int CMD_GET_INIT_DATA         =500;
        public static final int CMD_DO_INIT_APPLICATION   =501;
        public static final int CMD_GET_ORDER             =502;   //запрос одного заказа
        public static final int CMD_GET_WAREHOUSE         =503;   //запрос одного склада
        public static final int CMD_GET_SERVICE           =504;   //запрос информации по услуге
        public static final int CMD_END_INIT_APPLICATION  =505;   //запрос закрытия процедуры синхронизации
        public static final int CMD_BLOCK_ORDER           =506;   //пакет повторная отметка в работе, заказ свободен, но используется другим
        public static final int CMD_UNBLOCK_ORDER         =507;   //пакет снятие блокировки заказа, заказ свободен и не блокирован
        public static final int CMD_TAKE_ORDER            =508;   //указание по заказу, можно продолжать работу
        public static final int CMD_DELIVERY_ORDER        =509;   //указание дату доставки заказа
        
        public static final int CMD_DELIVERY_ORDERS       =510;   //указание завершения работы по заказу
        public static final int CMD_CLOSE_ORDER           =511;   //закрытие заказа

        public static final int CMD_SEND_IMEI             =512;
        public static final int CMD_CLOSE_SESSION         =513;             
    public  static final int CMD_GET_CITY_DESCRIPTION     =514;
        
        /**
         * CMD_AUTH shares the value 1 with CMD_TREQ, so a code of 1 cannot tell them apart and
         * both cannot be case labels in one switch.
         */
        public static final int CMD_AUTH                  =1; //Команда авторизации

        public static final int CMD_NOBLOCK_ORDER         =550; // в работе теперь
        public static final int CMD_NOTAKE_ORDER          =551; // заказ не в работе
        public static final int CMD_REMOVE_ORDER          =552; // пропали часть заказов
        public static final int CMD_MSG                   =553; // строка с сообщением
        public static final int CMD_CONFIRM_WORK          =554; // сообщение о подтверждении выхода
        public static final int CMD_NOT_CONFIRM_WORK      =555; // сообщение об отказе работы
        public static final int CMD_RELOADING_DATA        =556; // команда перезагрузки данных с сервера
        
        public static final int CMD_START_SOUND           =557;
        
//внутренние команды
        public static final int CMD_MAKE_CONNECTION  =99999;
        public static final int CMD_BAD_AUTH         =99998;
        public static final int CMD_CLOSE_WINDOW     =99997;
    public static final int CMD_BREAKING_ORDER   =99994; //порыв заказа
        public static final int CMD_RELOAD_LIST      =99995;
        public static final int CMD_NEW_MY_ORDER     =99993; //пришел свой заказ
        public static final int CMD_RELOAD_SERVICES_LIST =99992;
        public static final int CMD_RELOAD_WAREHOUSES_LIST    =99991;

        public static final int CMD_NO_CONNECT =99990;        

        public static final int CMD_CONNECT_TO_DNS      =99989;
        public static final int CMD_GET_HOST            =5000;

    /**
     * Operand array whose length is fixed when the command is built or unparcelled; setop can only
     * fill operands that already exist.
     */
    OperClass [] ops;
    private int code;
    private int type;
    private int number;
    /**
     * Cursor into ops used by getNextOp and reset to 0 by firstOper.
     */
    int coper;
    @Override
    public int describeContents() {
        // No file descriptors are written, so the Parcelable contents flag is 0.
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild a CommandClass from a Parcel; newArray
     * returns an array of nulls.
     */
    public static final Parcelable.Creator<CommandClass> CREATOR  = new Parcelable.Creator<CommandClass>() {
        // распаковываем объект из Parcel
        public CommandClass createFromParcel(Parcel in) {
            return new CommandClass(in);
        }

        public CommandClass[] newArray(int size) {
            return new CommandClass[size];
        }
    };

// конструктор, считывающий данные из Parcel
    private CommandClass(Parcel parcel) {
        // Read order must match writeToParcel: type, code, number, operand count, then id, type,
        // name and value for each operand.
        type      = parcel.readInt();
        code      = parcel.readInt();
        number    = parcel.readInt();

        // The count read here sizes the array; a parcel not written by writeToParcel would
        // misalign every later read.
        int cn = parcel.readInt();
        coper = 0;
        ops = new OperClass[cn];
        for (int i=0;i<cn;i++){
          int   _id;
          String _type;
          String _name;
          String _value;
          
          _id     = parcel.readInt();
          _type   = parcel.readString();
          _name   = parcel.readString();
          _value  = parcel.readString();
          ops[i] = new OperClass(_id,_type,_name,_value);
        }   //for()
        coper = 0;
    } //CommandClass

    private String search(int opID){
      // Linear search: the first operand with the ID wins, and a missing ID gives null.
      for (int i=0;i<ops.length;i++){
          if (ops[i].getID() == opID) return ops[i].getValue();
      }
      return null;
    } //search

      private OperClass searchop(int opID){
          for (int i=0;i<ops.length;i++){
              if (ops[i].getID() == opID) return ops[i];
          }
          return null;
      } //searchop


// конструктор
    public CommandClass(int ttype,int dcode,int number,int opN){
      type      = ttype;
      code      = dcode;
      this.number    = number;
      ops = new OperClass[opN];
      for (int i=0;i<ops.length;i++){
        // Operand IDs run from 1 to opN, so ID 0 or any ID above opN never matches; each operand
        // starts with type ' ' and a null name and value.
        ops[i] = new OperClass(i+1,' ',null,null);
      }
      coper = 0;
    } //CommandClass

// упаковываем объект в Parcel
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(type);
        parcel.writeInt(code);
        parcel.writeInt(number);
        // The count is written before the operands so the reading constructor can size its array.
        parcel.writeInt(ops.length);
        
        for (int j=0;j<ops.length;j++){
          parcel.writeInt(ops[j].getID());
          parcel.writeString(ops[j].getTypeS());
          parcel.writeString(ops[j].getName());
          parcel.writeString(ops[j].getValue());
        }
    } //writeToParcel

    public void setNumber(int counter){
        number = counter;
    }

  public int getNumber(){
    return number;
  } //getNumber

  public int getOpNumber(){
    return ops.length;
  }

  public void firstOper(){
    coper = 0;
  } //firstOper

  // после последнего операнда указатель остается на нем
  public OperClass getNextOp(){
    // With 3 operands successive calls return ops[0], ops[1], ops[2], then ops[2] again on every
    // later call, because the cursor is clamped to the last index; an empty array returns null.
    if ((coper >= 0)&&(coper < ops.length)){
      int tc = coper;
      coper = coper + 1;
      if (coper >= ops.length){
        coper = ops.length-1;
      }
      return ops[tc];
    }else{
      return null;
    }
  } //getNextOp

// возвращаем тип команды
  public int getType(){
    return type;
  } //getType

  public int getCode(){
    return code;
  } //getCode

  public void setCode(int dcode){
    code = dcode;
  } //setCode

  public int getopI(int opID){
    String s = search(opID);
    if (s == null){
      return 0;
    }else{
      // A missing operand gives 0; a value that is not a whole number makes parseInt throw
      // NumberFormatException.
      return Integer.parseInt(s);
    }
  }

  public long getopL(int opID){
    String s = search(opID);
    if (s == null){
      return 0;
    }else{
      // Same rule as getopI: 0 when missing, NumberFormatException on a value that is not a whole
      // number.
      return Long.parseLong(s);
    }
  }

  public String getopS(int opID){
    String s = search(opID);
    if (s == null){
      return null;
    }else{
      return s;
    }
  }

  public double getopD(int opID){
    String s = search(opID);
    if (s == null){
      return 0;
    }else{
      // 0 when missing; parseDouble throws NumberFormatException on text it cannot read as a
      // number.
      return Double.parseDouble(s);
    }
  }

  public void setop(int op,int data){
      OperClass o  = searchop(op);
      if (o != null){
         o.setType('I');
         o.setValue(Integer.toString(data));
      }
  }

  public void setop(int op,String data){
      OperClass o  = searchop(op);
      if (o != null){
         o.setType('T');
         o.setValue(data);
      }
  }

  public void setopF(int op,String data){
      OperClass o  = searchop(op);
      if (o != null){
         o.setType('F');
         o.setValue(data);
      }
  }

  public void setop(int op,double data){
      OperClass o  = searchop(op);
      if (o != null){
         o.setType('R');
         o.setValue(Double.toString(data));
      }
  }

  public void setop(int op,long data){
      OperClass o  = searchop(op);
      if (o != null){
         o.setType('Q');
         o.setValue(Long.toString(data));
      }
  }

  /**
   * Stores the string as given under a caller-chosen type letter, with no check that the value
   * fits that type.
   */
  public void setop(int op,String data,char typed){
      OperClass o  = searchop(op);
      if (o != null){
         o.setType(typed);
         o.setValue(data);
      }
  }



} //Command
