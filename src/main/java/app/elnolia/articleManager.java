package app.elnolia;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * @category каталог
 * Класс для управления списком позиций заказа
 */
public class articleManager implements Parcelable {
	/**
	 * Список позиций
	 */
	private articleClass articles[];
	/**
	 * Количество позиций
	 */
	private int numbers,
	/**
	 * Количество ячеек, выделенных под массив позиций
	 */
	maxnumbers,
	/**
	 * Количество позиций в заказе
	 */
	positions,
	/**
	 * Общее количество товаров в заказе
	 */
	quantity;
	
	/**
	 * Стоимость товаров в заказе
	 */
	private double orderSumm,
	/**
	 * Скидка
	 */
	discount,
	/**
	 * Наценка
	 */
	margin,
	/**
	 * Стоимость доставки
	 */
	deliverySumm,
	/**
	 * Итого
	 */
	summ,
	/**
	 * Покупатель дал
	 */
	note,
	/**
	 * Оплатить бонусами
	 */
	bonus;
	/**
	 * {@link Parcelable}
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * {@link Parcelable}
	 */
	public static final Parcelable.Creator<articleManager> CREATOR = new Parcelable.Creator<articleManager>() {
		@Override
		public articleManager createFromParcel(Parcel in) {
			return new articleManager(in);
		}

		@Override
		public articleManager[] newArray(int size) {
			return new articleManager[size];
		}
	};
	
	/**
	 * {@link Parcelable}
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(numbers);
		out.writeInt(maxnumbers);
		out.writeInt(positions);
		out.writeInt(quantity);
		out.writeDouble(orderSumm);
		out.writeDouble(discount);
		out.writeDouble(margin);
		out.writeDouble(deliverySumm);
		out.writeDouble(summ);
		out.writeDouble(note);
		out.writeDouble(bonus);
		// Each array slot is written, including empty ones, so the reader can rebuild the same
		// layout; an empty slot is a single int 0, so a stored article of type 0 would be read
		// back as empty and desync the stream.
		for (int i=0; i<maxnumbers; i++) {
			if (articles[i] != null) {
				out.writeInt(articles[i].getType());
				out.writeString(articles[i].getName());
				out.writeInt(articles[i].getNumber());
				out.writeDouble(articles[i].getPrice());
			} else {
				out.writeInt(0);
			}
		}
	}
	
	/**
	 * {@link Parcelable}
	 */
	private articleManager(Parcel in) {
		// Fields must be read in exactly the order writeToParcel wrote them; any reorder or added
		// field has to change both methods together.
		numbers = in.readInt();
		maxnumbers = in.readInt();
		positions = in.readInt();
		quantity = in.readInt();
		orderSumm = in.readDouble();
		discount = in.readDouble();
		margin = in.readDouble();
		deliverySumm = in.readDouble();
		summ = in.readDouble();
		note = in.readDouble();
		bonus = in.readDouble();
		// The array is rebuilt at the written capacity, not at numbers, so slot indices survive
		// the round trip.
		articles = new articleClass[maxnumbers];
		for (int i=0; i<maxnumbers; i++) {
			int typ = in.readInt();
			// A non-zero type marks a full record of name, number and price following it; zero
			// means the slot was empty.
			if (typ != 0) {
				String name = in.readString();
				int number = in.readInt();
				double price = in.readDouble();
				articles[i] = new articleClass(typ, name, number, price);
			} else {
				articles[i] = null;
			}
		}
	}

	/**
	 * Пустой класс
	 */
	public articleManager() {
		numbers = 0;
		// Initial capacity is 10 slots; addArticle grows it by 10 at a time.
		maxnumbers = 10;
		articles = new articleClass[maxnumbers];
		for (int i=0; i<maxnumbers; i++) {
			articles[i] = null;
		}
	}
	
	/**
	 * Конструктор через строку, содержащую несколько позиций в строках
	 * 
	 * @param art строки вида "тип\tзначения", разделённые переводом строки
	 */
	public articleManager(String art) {
		numbers = 0;
		maxnumbers = 10;
		articles = new articleClass[maxnumbers];
		for (int i=0; i<maxnumbers; i++) {
			articles[i] = null;
		}
		
		// This compares references, not contents, so an empty string built at run time still goes
		// through split, which yields one empty line with type 0 and is ignored.
		if (art != "") {
			String lines[] = art.split("\n");
			for (int i=0; i<lines.length; i++) {
				// A line without tabs gives one part, so cases that read parts[1] fail for it;
				// each case swallows that in its catch.
				String parts[] = lines[i].split("\t");
				if (parts.length > 0) {
					
					// An unparseable type stays 0 and matches no case, so the line is skipped
					// silently.
					int type = 0;
					try {
						type = Integer.parseInt(parts[0]);
					} catch (Exception e) {
					}
					
					switch(type) {
					case 1:
						try {
							addArticle(1, parts[1], 0, 0);
						} catch (Exception e) {
						}
						break;
					case 2:
						try {
							addArticle(2, parts[1], Integer.parseInt(parts[2]), Double.parseDouble(parts[3]));
						} catch (Exception e) {
						}
						break;
					// Input type 12 is stored as article type 3, which drawArticles shows as an
					// add-on line with a leading "+".
					case 12:
						try {
							addArticle(3, parts[1], Integer.parseInt(parts[2]), Double.parseDouble(parts[3]));
						} catch (Exception e) {
						}
						break;
					case 3:
						try {
							// The totals in cases 3 to 11 are taken from the string as given and
							// are not recomputed from the articles; a repeated key keeps the last
							// value.
							positions = Integer.parseInt(parts[1]);
						} catch (Exception e) {
						}
						break;
					case 4:
						try {
							quantity = Integer.parseInt(parts[1]);
						} catch (Exception e) {
						}
						break;
					case 5:
						try {
							orderSumm = Double.parseDouble(parts[1]);
						} catch (Exception e) {
						}
						break;
					case 6:
						try {
							deliverySumm = Double.parseDouble(parts[1]);
						} catch (Exception e) {
						}
						break;
					case 7:
						try {
							discount = Double.parseDouble(parts[1]);
						} catch (Exception e) {
						}
						break;
					case 8:
						try {
							margin = Double.parseDouble(parts[1]);
						} catch (Exception e) {
						}
						break;
					case 9:
						try {
							summ = Double.parseDouble(parts[1]);
						} catch (Exception e) {
						}
						break;
					case 10:
						try {
							note = Double.parseDouble(parts[1]);
						} catch (Exception e) {
						}
						break;
					case 11:
						try {
							bonus = Double.parseDouble(parts[1]);
						} catch (Exception e) {
						}
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Добавляет к списку позиций новую
	 * 
	 * @param t - тип
	 * @param nm - наименование
	 * @param n - количество
	 * @param c - стоимость
	 */
	public void addArticle(int t, String nm, int n, double c) {
			articleClass article = new articleClass(t, nm, n, c);
			
			// The counter is bumped first, so the new article goes to index numbers-1 and growth
			// happens once numbers reaches capacity, keeping at least one free slot: with capacity
			// 10, the 10th add grows it to 20 before storing at index 9.
			numbers++;
			if (numbers >= maxnumbers) {
				// Existing items are copied to a buffer and then into a fresh array of the new
				// size; slots from numbers-1 upward stay null.
				articleClass buf[] = new articleClass[maxnumbers+10];
				for (int i=0; i<numbers-1; i++) {
					buf[i] = articles[i];
				}
				for (int i=numbers-1; i<maxnumbers+10; i++) {
					buf[i] = null;
				}
				articles = null;
				
				maxnumbers = maxnumbers + 10;
				articles = new articleClass[maxnumbers];
				for (int i=0; i<numbers-1; i++) {
					articles[i] = buf[i];
				}
				for (int i=numbers-1; i<maxnumbers; i++) {
					articles[i] = null;
				}
			}
			articles[numbers-1] = article;
	}
	
	/**
	 * Возвращает позицию по номеру
	 * 
	 * @param n Номер
	 * @return Позиция
	 */
	public articleClass getArticle(int n) {
		// Indices at or past numbers return null even though the array has more slots.
		if ((n>=0) && (n<numbers)) {
			return articles[n];
		}
		return null;
	}
	
	/**
	 * Возвращает значение поля {@link articleManager#positions}
	 * 
	 * @return positions
	 */
	public int getPositions() {
		return positions;
	}
	
	/**
	 * Возвращает значение поля {@link articleManager#quantity}
	 * 
	 * @return quantity
	 */
	public int getQuantity() {
		return quantity;
	}
	
	/**
	 * Возвращает значение поля {@link articleManager#discount}
	 * 
	 * @return discount
	 */
	public double getDiscount() {
		return discount;
	}
	
	/**
	 * Возвращает значение поля {@link articleManager#margin}
	 * 
	 * @return margin
	 */
	public double getMargin() {
		return margin;
	}
	
	/**
	 * Возвращает значение поля {@link articleManager#deliverySumm}
	 * 
	 * @return deliverySumm
	 */
	public double getDeliverySumm() {
		return deliverySumm;
	}
	
	/**
	 * Возвращает значение поля {@link articleManager#orderSumm}
	 * 
	 * @return orderSumm
	 */
	public double getOrderSumm() {
		return orderSumm;
	}
	
	/**
	 * Возвращает значение поля {@link articleManager#summ}
	 * 
	 * @return summ
	 */
	public double getSumm() {
		return summ;
	}
	
	/**
	 * Возвращает значение поля {@link articleManager#note}
	 * 
	 * @return note
	 */
	public double getNote() {
		return note;
	}
	
	/**
	 * Возвращает значение поля {@link articleManager#bonus}
	 * 
	 * @return bonus
	 */
	public double getBonus() {
		return bonus;
	}
	
	/**
	 * Отображает строку позиции в линейном лэйауте
	 * 
	 * @param ctx Контекст
	 * @param main Лэйаут
	 * @param s Имя
	 * @param q Количество
	 * @param summ Цена
	 * @param semiproduct Признак добавки к позиции (1 - выводится со знаком "+")
	 */
	private void makeLine(Context ctx, LinearLayout main, String s, int q, double summ, int semiproduct) {	
		LinearLayout h = new LinearLayout(ctx);
		h.setOrientation(LinearLayout.HORIZONTAL);
		
		if (semiproduct == 1) {
			TextView plus = new TextView(ctx);
			plus.setText("+");
			plus.setPadding(15, 0, 0, 0);
			h.addView(plus);
		}
		
		TextView si = new TextView(ctx);
		si.setText(s);
		si.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				1));
	    si.setTextColor(ctx.getResources().getColor(R.color.c555555));
        // Style 2 is italic; 3 below is bold italic.
        si.setTypeface(null, 2);
		h.addView(si);
		
		TextView qi = new TextView(ctx);
		qi.setText(q + "");
		qi.setPadding(5, 0, 0, 0);
		qi.setGravity(Gravity.RIGHT);
	    qi.setTextColor(ctx.getResources().getColor(R.color.c555555));
        qi.setTypeface(null, 2);
		h.addView(qi);
		
		TextView pi = new TextView(ctx);
		// The price is shown with Java's default double text, left-padded with spaces to at least
		// 10 characters; 12.5 becomes six spaces plus "12.5". Longer values are not cut.
		String p = "" + summ;
		while(p.length() < 10) {
			p = " " + p;
		}
		pi.setText(p);
		pi.setGravity(Gravity.RIGHT);
		pi.setPadding(5, 0, 0, 0);
	    pi.setTextColor(ctx.getResources().getColor(R.color.c555555));
        pi.setTypeface(null, 2);
        h.addView(pi);
        
		main.addView(h);
	}
	
	/**
	 * Отображает строку в линейном лэйауте
	 * 
	 * @param ctx Контекст
	 * @param main Лэйаут
	 * @param s Имя
	 * @param summ Цена
	 * @param bold Признак жирности
	 */
	private void makeLine(Context ctx, LinearLayout main, String s, double summ, int bold) {		
		LinearLayout h = new LinearLayout(ctx);
		h.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView si = new TextView(ctx);
		si.setText(s);
		si.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				1));
	    si.setTextColor(ctx.getResources().getColor(R.color.c555555));
        if (bold == 1) {
            si.setTypeface(null, 3);
        } else {
            si.setTypeface(null, 2);
        }
		h.addView(si);
		
		TextView pi = new TextView(ctx);
		String p = "" + summ;
		while(p.length() < 10) {
			p = " " + p;
		}
		pi.setText(p);
		pi.setGravity(Gravity.RIGHT);
		pi.setPadding(5, 0, 0, 0);
	    pi.setTextColor(ctx.getResources().getColor(R.color.c555555));
        if (bold == 1) {
            pi.setTypeface(null, 3);
        } else {
            pi.setTypeface(null, 2);
        }
        h.addView(pi);
        
		main.addView(h);
	}
	
	/**
	 * Создаёт разделительную тонкую линию во всю ширину
	 * 
	 * @param ctx Контекст
	 * @param main Лэйаут
	 */
	private void makeDelimiter(Context ctx, LinearLayout main) {
		TextView i1 = new TextView(ctx);
        i1.setText("");
        i1.setHeight(5);
		main.addView(i1);
		
        i1 = new TextView(ctx);
        i1.setHeight(1);
        i1.setLayoutParams(new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT, 
        		LinearLayout.LayoutParams.MATCH_PARENT));
		i1.setText("");
		i1.setBackgroundColor(ctx.getResources().getColor(R.color.c555555));
		main.addView(i1);
		
        i1 = new TextView(ctx);
        i1.setText("");
        i1.setHeight(5);
		main.addView(i1);
	}
	
	/**
	 * Отображает список позиций и итоги заказа
	 * 
	 * @param main Основной лэйаут
	 * @param ctx Контекст
	 */
	public void drawArticles(LinearLayout main, Context ctx) {
		
		// Clears earlier output so repeated calls don't stack the list.
		main.removeAllViewsInLayout();
		
		// Only the first numbers slots are drawn; type-1 entries with a null name add nothing.
		for(int i=0; i<numbers; i++) {
			if (articles[i] != null) {
				if (articles[i].getType() == 1) {
					if (articles[i].getName() != null) {
						TextView space = new TextView(ctx);
				        space.setText("");
				        space.setHeight(20);
						main.addView(space);
						
						TextView temp = new TextView(ctx);
				        temp.setText(articles[i].getName());
					    temp.setTextColor(ctx.getResources().getColor(R.color.c0099CC));
				        temp.setTypeface(null, 2);
						main.addView(temp);
						
				        space = new TextView(ctx);
				        space.setText("");
				        space.setHeight(5);
						main.addView(space);
					}
				}
				if (articles[i].getType() == 2) {
				    makeLine(ctx, main, articles[i].getName(), articles[i].getNumber(), articles[i].getPrice(), 0);
				}
				if (articles[i].getType() == 3) {
				    makeLine(ctx, main, articles[i].getName(), articles[i].getNumber(), articles[i].getPrice(), 1);
				}
			}
		}
		
		TextView space = new TextView(ctx);
        space.setText("");
        space.setHeight(10);
		main.addView(space);
		
		makeDelimiter(ctx, main);
		
	    space = new TextView(ctx);
        space.setText("");
        space.setHeight(10);
		main.addView(space);
		
		makeLine(ctx, main, "Итого по заказу", getOrderSumm(), 0);
		makeLine(ctx, main, "Цена доставки", getDeliverySumm(), 0);
		makeLine(ctx, main, "Скидка", getDiscount(), 0);
		makeLine(ctx, main, "Наценка", getMargin(), 0);
		makeLine(ctx, main, "Оплата бонусами", getBonus(), 0);
		makeLine(ctx, main, "Итого к оплате", getSumm(), 1);
		
		// Change is shown only when the buyer's amount is positive; it is note minus summ, so 1000
		// given on a summ of 850 shows 150, and an amount below summ shows a negative value.
		if (getNote() > 0) {
			space = new TextView(ctx);
	        space.setText("");
	        space.setHeight(10);
			main.addView(space);
			
			makeDelimiter(ctx, main);
			
			space = new TextView(ctx);
	        space.setText("");
	        space.setHeight(10);
			main.addView(space);
			
			makeLine(ctx, main, "Сдача с " + getNote(), getNote() - getSumm(), 0);
		}
		
		space = new TextView(ctx);
        space.setText("");
        space.setHeight(10);
		main.addView(space);
	}
}
