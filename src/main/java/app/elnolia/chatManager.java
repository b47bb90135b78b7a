package app.elnolia;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @category виджет заказ
 * Класс содержит чат оператора с водителем
 */
public class chatManager {
    /**
     * Only chatDispatcher and chatDriver messages are stored; chatNone is rejected by add.
     */
    public static final int chatNone = 0,
                            chatDispatcher = 1,
                            chatDriver = 2;
    
    private int lines;
    private String chat[];
    
    /**
     * Конструктор
     * 
     * @param n число строк в чате
     * @param key не используется
     */
    public chatManager(int n, int key) {
        lines = n;
        // The chat is a fixed window of n lines; n of 0 makes add throw on chatb[lines-1].
        chat = new String[lines];
        for (int i=0; i<lines; i++) {
            chat[i] = null;
        }
    }
    
    /**
     * Функция добавления новой строки в массив
     * @param who чьё сообщение
     * @param string само сообщение
     */
    public void add(int who, String string) {
        if (string == null) {
            return;
        }
        if ((who != chatDispatcher) && (who != chatDriver)) {
            return;
        }
        
        String citem = null;
        // The timestamp is taken when the message is added, in the device's default time zone.
        SimpleDateFormat dt = new SimpleDateFormat("HH:mm:ss");
        String dDate = dt.format( new Date() );
        if (who == chatDriver) {
            citem = "<font color=\"#777777\"><b>Я (" + dDate + ")</b><br>" + string + "</font><br>";
        }
        if (who == chatDispatcher) {
            citem = "<font color=\"#0095CC\"><b>Диспетчер (" + dDate + ")</b><br>" + string + "</font><br>";
        }
        
        // Oldest line drops off the front and the new one goes to the end, so the array keeps the
        // last n messages in order.
        String[] chatb = new String[lines];
        for (int i=0; i<lines-1; i++) {
            chatb[i] = chat[i+1];
        }
        chatb[lines-1] = citem;
        chat = chatb;
    }
    
    /**
     * Функция вывода строки, содержащей весь чат
     * @return строка чата
     */
    public String getText() {
        String str = null;
        // Returns null only for a zero-size window; otherwise at least an empty string.
        if (lines == 0) {
            str = null;
        } else {
            str = "";
            boolean first = true;
            for (int i=0; i<lines; i++) {
                if (chat[i] != null) {
                    if (first) {
                        first = false;
                    } else {
                        // Items already end in <br>, so the joining <br> adds a blank line between
                        // messages.
                        str = str + "<br>";
                    }
                    str = str + chat[i];
                }
            }
        }
        return str;
    }
}
