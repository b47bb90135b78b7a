/*
 * Holds one article's type code, name, count and price, set once by the constructor and afterwards
 * only read through getters.
 */
package app.elnolia;

public class articleClass{
	private int type;
	private String name;
	private int numbers;
	private double price;
	/**
	 * Arguments are stored unchecked, so null names or negative counts and prices pass through.
	 */
	public articleClass(int t,String n,int c,double p){
		this.type=t;
		this.name=n;
		this.numbers=c;
		this.price=p;
	}
	
	
	public int getType(){
		return this.type;
	}
	public String getName(){
		return this.name;
	}
	/**
	 * Returns the numbers field, the count passed as c.
	 */
	public int getNumber(){
		return this.numbers;
	}
	public double getPrice(){
		return this.price;
	}
}
