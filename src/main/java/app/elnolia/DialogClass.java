/*
 * Frames commands as fixed-width text over a socket's UTF-8 streams: the constructor opens a
 * reader and a writer and can run a hex-number handshake, sendCommand writes a padded header
 * followed by operand headers and values, and readCommand parses the same layout back into a
 * CommandClass. Each step leaves its outcome in the shared error field, which the read and write
 * helpers reset to 0 on entry, so getError is only meaningful right after the call in question.
 */
package app.elnolia;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Random;

public class DialogClass {

	/**
	 * The header text is 29 characters (8+1+2+1+8+1+8: number, type, code and operand count,
	 * separated by spaces), so sendString pads it with one trailing space.
	 */
	private static final int	HEADER_LEN = 30;
	/**
	 * Operand header: id(4), space, length(4), space, type letter; that is 11 characters, padded
	 * to 12.
	 */
	private static final int	OP_HEADER_LEN = 12;
	
	private OutputStream		os;
	private InputStreamReader 	isr;
	private OutputStreamWriter	osw;
	private InputStream			is;

	/**
	 * 0 means OK; the constructor sets -1 for a null socket, 1 when the streams can't be opened
	 * and 2 when the handshake fails.
	 */
	private int					error;

	
	public DialogClass(Socket s, boolean initialize) {
		if (s == null ) {
			this.error = -1;
		} else {
			this.error = 0;
			
			try {
				this.os = s.getOutputStream();
				this.osw = new OutputStreamWriter(os, "UTF-8");
				this.is = s.getInputStream();
				this.isr = new InputStreamReader(is, "UTF-8");
			} catch (Exception ex) {
				this.error = 1;
				
				ex.printStackTrace();
			}
			
			if (initialize) {
				if (this.init() != 0) {
					this.error = 2;
				}
			}
		}
	}

	/**
	 * Sends a random byte and that byte XOR 6, then a random number. It reads the peer's number,
	 * which must differ, sends the XOR of the two and requires the peer to echo it. Returns 0 only
	 * if every step succeeds.
	 */
	private int init() {
		int ret = -1;
		
		Random r = new Random();
		
		int rand1 = r.nextInt(255);
		int rand2 = 0x6;
		// (~a&b)|(a&~b) is a XOR b: for rand1 = 0x41, res = 0x47, and the first message is
		// "0000000000" + "41" + "47", 14 characters.
		int res = (~rand1&rand2) | (rand1&~rand2);
		res &= 0xff;
		
		String str = "0000000000"+makeHex(rand1, 2)+makeHex(res, 2);
		
		this.sendString(str, 10+2+2);
		if (this.error != 0) {
			this.error = -1;
		} else {
			rand1 = r.nextInt(0x7fffffff);
			str = makeHex(rand1, 10);
			this.sendString(str, 10);
			if (this.error != 0) {
				this.error = -1;
			} else {
				String resp = this.readString(10);
				if (resp == null) {
					this.error = -1;
				} else {
					int intTmp = 0;
					try { 
						intTmp = Integer.parseInt(resp, 16);
					} catch (Exception ex) { this.error = -2; return ret; }
					
					rand2 = intTmp;
					if (rand1 == rand2) {
						this.error = -1;
					} else {
						res = (~rand2&rand1) | (rand2&~rand1);
						res &= 0x7fffffff;
						
						str = makeHex(res, 10);
						this.sendString(str, 10);
						if (this.error != 0) {
							this.error = -1;
						} else {
							resp = this.readString(10);
							if (resp == null) {
								this.error = -1;
							} else {
								if (str.equalsIgnoreCase(resp)) {
									ret = 0;
								} else {
									this.error = -1;
								}
							}
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads exactly n characters, not bytes. n = 0 gives null with error 0; a negative n or an
	 * early end of stream gives null with error -1, and an I/O exception gives null with error 2.
	 */
	private String readString(int n) {
		String result = null;
		this.error = 0;
		
		if (n == 0) return result;
		
		if (n < 0) {
			this.error = -1;
			return result;
		}
		
		try {
			StringBuffer sb = new StringBuffer();
			
			int c = -1;
			for (;n>0;n--) {
				c = isr.read();
				if (c == -1)  break;
				
				sb.append((char)c);
			}
			if ((c == -1)&&(n > 0)) {
				this.error = -1;
				return result;
			}
			
			result = sb.toString();
		} catch (Exception ex) { this.error = 2; return result; }
		
		return result;
	}
	
	/**
	 * Adds one per character and one more for the listed code points and for U+0410..U+044F, which
	 * take two bytes in UTF-8; e.g. "Да" gives 4 and "ab" gives 2.
	 */
	public static int lenUTF(String str) {
		int l = 0;
		
		int len = str.length();

		for (int i=0;i<len;i++) {
			char c = str.charAt(i);
			
			l++;
			
			switch (c) {
			case '\u0401':
			case '\u0451':
			case '\u0404':
			case '\u0454':
			case '\u0406':
			case '\u0456':
			case '\u0407':
			case '\u0457':
			case '\u0490':
			case '\u0491': l++; break;
			default:
				if ((c >= '\u0410') && (c <= '\u044f')) l++;
			}
		}
		
		return l;
	}
	/**
	 * Writes exactly n characters, padding with spaces or cutting at n, and flushes after each
	 * one; an exception sets error 2 but the loop goes on.
	 */
	private void sendString(String str, int n) {
		this.error = 0;
		
		if (n == 0) return;
		
		if (n < 0) {
			this.error = -1;
			return;
		}
		
		if (str == null) {
			this.error = -2;
			return;
		}
		
		for (int i=0;i<n;i++){
			int c = ' ';
			
			try {
				if (str.length() > i) {
					c = str.charAt(i);
				}
				
				osw.write(c);
				osw.flush();
			} catch (Exception ex) { this.error = 2; }
		}
	}
	/**
	 * Lower-case hex left-padded with zeros, e.g. makeHex(10, 4) is "000a"; a longer result is
	 * kept whole, so a negative int yields 8 digits.
	 */
	private String makeHex(int i, int tot_len) {
		String ret = Integer.toHexString(i);
		
		while (ret.length() < tot_len) {
			ret = "0"+ret;
		}
		
		return ret;
	}
	/**
	 * Returns 0 once the header and all sent operands are written, else -1; a null command returns
	 * -1 with error 0. Operands whose type isn't I, Q, R or T are skipped, though the header still
	 * counts them.
	 */
	public int sendCommand(CommandClass cc) {
		int ret = -1;
		
		if (cc == null) {
			this.error = 0;
			return ret;
		}
		
		int numb = cc.getOpNumber();
		
		String str = makeHex(cc.getNumber()&0xffffffff, 8)+" "+
				makeHex(cc.getType(), 2)+" "+
				makeHex(cc.getCode(), 8)+" "+
				makeHex(numb, 8);
		
		this.sendString(str, HEADER_LEN);
		if (this.error == 0) {
			if (numb > 0) {
				cc.firstOper();
				for (int i=0;i<numb;i++) {
					OperClass oper = cc.getNextOp();
					if (oper == null) {
						break;
					}
					
					char c = oper.getType();
					switch (c) {
					case 'I':
					case 'Q':
					case 'R':
					case 'T':
						// The length field is lenUTF of the value, and the type comes from
						// getTypeS, which writes Q as T; the value then follows as getLength
						// characters.
						str = makeHex(oper.getID()&0xffff, 4)+" "+
								makeHex(lenUTF(oper.getValue()), 4)+" "+
								oper.getTypeS();
						
						this.sendString(str, OP_HEADER_LEN);
						if (this.error == 0) {
							if (oper.getLength() > 0) {
								this.sendString(oper.getValue(), oper.getLength());
								if (this.error != 0) {
									return ret;
								}
							}
						} else {
							return ret;
						}
						break;
					}
				}
			}
			ret = 0;
		}
		
		return ret;
	}
	/**
	 * Slices the header at [0,8), [9,11), [12,20) and [21,29), parses each slice as hex and builds
	 * CommandClass(type, code, number, operand count). Any read or parse failure returns null and
	 * drops the partly built command.
	 */
	public CommandClass readCommand() {
		CommandClass ret = null;
		
		String str = this.readString(HEADER_LEN);
		if (str == null) {
		} else {
			if (this.error != 0) {
			} else {
				this.error = 0;
				
				// Header layout: "nnnnnnnn tt cccccccc oooooooo"
				String num_str = str.substring(0, 8);
				String type_str = str.substring(9, 11);
				String code_str = str.substring(12, 20);
				String num1_str = str.substring(21, 29);
				
				int i_n;
				int i_t;
				int i_c;
				int i_n1;
				
				try {
					i_n = Integer.parseInt(num_str, 16);
					i_t = Integer.parseInt(type_str, 16);
					i_c = Integer.parseInt(code_str, 16);
					i_n1 = Integer.parseInt(num1_str, 16);
				} catch (Exception ex) {
					this.error = -1;
					return ret;
				}
				
				ret = new CommandClass(i_t,i_c, i_n, i_n1);
					
				if (i_n1 > 0) {
					for (int i = 0; i<i_n1; i++) {
						String oper_header = this.readString(OP_HEADER_LEN);
						
						if (str == null) {
							ret = null;
							return ret;
						} else {
							if (this.error != 0) {
								ret = null;
								return ret;
							} else {
								
								int i_id;
								int i_len;
								
								// Operand header layout: "iiii llll t"
								try {
									i_id = Integer.parseInt(oper_header.substring(0, 4), 16);
									i_len = Integer.parseInt(oper_header.substring(5, 9), 16);
								} catch (Exception ex) {
									this.error = -2;
									ret = null;
									return ret;
								}
								char ch_type = oper_header.charAt(10);
								
								switch (ch_type) {
								case 'I':
								case 'Q':
								case 'R':
								case 'T':
									if (i_len > 0) {
										str = this.readString(i_len);
										if (str == null) {
											ret = null;
											return ret;
										} else {
											if (this.error != 0) {
												ret = null;
												return ret;
											} else {
												ret.setop(i_id, str, ch_type);
											}
										}
									} else {
										ret.setop(i_id, "", ch_type);
									}
									break;
								}
							}
						}
					}
				} 
				
			}
		}
		
		return ret;
	}
	/**
	 * When nothing is buffered it returns null with error 0, and a failed readiness check sets
	 * error -1. Once input is ready, readCommand may still block until the whole command arrives.
	 */
	public CommandClass noBlockReadCommand() {
		CommandClass ret = null;
		
		int ready = this.readReady();
		switch (ready) {
		case 0:
			this.error = 0;
			break;
		case 1:
			ret = this.readCommand();
			break;
		default:
			this.error = -1;
			break;
		}
		
		return ret;
	}
	private int readReady() {
		int ret = -1;
		
		if (this.isr != null) {
			try {
				if (this.isr.ready()) {
					ret = 1;
				} else {
					ret = 0;
				}
			} catch (Exception ex) {
				ret = -1;
			}
		}
		
		return ret;
	}
	public int getError() {
		return error;
	}

	public void close() {
		try {
			this.osw.close();
		} catch (Exception ex) {}
		try {
			this.isr.close();
		} catch (Exception ex) {}
		try {
			this.os.close();
		} catch (Exception ex) {}
		try {
			this.is.close();
		} catch (Exception ex) {}
	}
}
