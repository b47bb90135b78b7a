/*
 * Connects two sockets over loopback and checks DialogClass framing: every operand type crossing
 * in both directions, the exact characters of one frame, and a header that cannot be read. The
 * server socket closes right after accepting, and the connected pair stays open until the test
 * ends.
 */
package app.elnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DialogClassTest {
	private Socket left, right;

	@Before
	public void connect() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			left = new Socket("127.0.0.1", server.getLocalPort());
			right = server.accept();
		}
	}

	@After
	public void close() throws Exception {
		left.close();
		right.close();
	}

	/**
	 * Operand 2 is beyond the int range, so it checks that a long is not cut to 32 bits.
	 */
	private static CommandClass everyType(int code) {
		CommandClass c = new CommandClass(1, code, 77, 4);
		c.setop(1, 5);
		c.setop(2, 7000000000L);
		c.setop(3, 1.5);
		c.setop(4, "text");
		return c;
	}

	private static void assertEveryType(int code, CommandClass c) {
		assertEquals(code, c.getCode());
		assertEquals(77, c.getNumber());
		assertEquals(5, c.getopI(1));
		assertEquals(7000000000L, c.getopL(2));
		assertEquals(1.5, c.getopD(3), 0);
		assertEquals("text", c.getopS(4));
	}

	@Test
	public void eachOperandTypeCrossesBothWays() throws Exception {
		DialogClass a = new DialogClass(left, false), b = new DialogClass(right, false);
		// sendCommand returns 0 on success.
		assertEquals(0, a.sendCommand(everyType(502)));
		assertEveryType(502, b.readCommand());
		assertEquals(0, b.sendCommand(everyType(553)));
		assertEveryType(553, a.readCommand());
	}

	@Test
	public void frameIsHexHeaderThenOperandHeadersAndValues() throws Exception {
		CommandClass c = new CommandClass(1, 553, 16, 1);
		c.setop(1, "Да");
		new DialogClass(left, false).sendCommand(c);
		// The header is 30 characters: number 16 as hex 00000010, type 01, code 553 as hex
		// 00000229, then a count of 1. The operand header "0001 0004 T " takes 12 more, and the
		// value takes 2.
		char[] frame = new char[30 + 12 + 2];
		InputStreamReader in = new InputStreamReader(right.getInputStream(), "UTF-8");
		// read may return fewer characters than asked for, so it loops until the frame is full.
		for (int n = 0; n < frame.length; ) n += in.read(frame, n, frame.length - n);
		// The operand length counts two for each Cyrillic letter.
		assertEquals("00000010 01 00000229 00000001 0001 0004 T Да", new String(frame));
	}

	@Test
	public void malformedHeaderGivesNoCommandAndAnError() throws Exception {
		OutputStreamWriter out = new OutputStreamWriter(left.getOutputStream(), "UTF-8");
		// The first field is not hex, so readCommand returns null and getError reports -1.
		out.write("zzzzzzzz 01 00000001 00000000 ");
		out.flush();
		DialogClass b = new DialogClass(right, false);
		assertNull(b.readCommand());
		assertEquals(-1, b.getError());
	}
}
