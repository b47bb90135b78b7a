/*
 * Checks CommandClass operands under Robolectric: reads past what was set, writes past the
 * declared count, text read as a number, the operand cursor, and a round trip through an Android
 * Parcel.
 */
package app.elnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandClassTest {
	@Test
	public void missingOperandsReadAsZeroOrNull() {
		// The parcel test shows the arguments are type, code, number and operand count. Here two
		// operands are declared but none is set, and all reads expect 0 or null.
		CommandClass c = new CommandClass(1, 502, 1, 2);
		assertEquals(0, c.getopI(1));
		assertEquals(0, c.getopL(2));
		assertEquals(0, c.getopD(3), 0);
		assertNull(c.getopS(3));
	}

	@Test
	public void operandsOutsideTheCountAreIgnored() {
		CommandClass c = new CommandClass(1, 553, 1, 1);
		// The count is 1, so the write to operand 2 is dropped.
		c.setop(2, "lost");
		c.setop(1, "kept");
		assertEquals(1, c.getOpNumber());
		assertNull(c.getopS(2));
		assertEquals("kept", c.getopS(1));
	}

	@Test(expected = NumberFormatException.class)
	public void textInANumberOperandThrows() {
		CommandClass c = new CommandClass(1, 1, 1, 1);
		c.setop(1, "abc");
		c.getopL(1);
	}

	@Test
	public void cursorStaysOnTheLastOperand() {
		CommandClass c = new CommandClass(1, 1, 1, 2);
		// Once the cursor is on the last operand, getNextOp keeps returning it rather than null. A
		// command with no operands gives null at once.
		c.firstOper();
		c.getNextOp();
		OperClass last = c.getNextOp();
		assertSame(last, c.getNextOp());
		assertNull(new CommandClass(1, 4, 1, 0).getNextOp());
	}

	@Test
	public void parcelRoundTripKeepsEveryOperand() {
		CommandClass c = new CommandClass(1, 82, 123456, 3);
		c.setop(1, 55.75);
		c.setop(2, 37.61);
		c.setop(3, 1);
		Parcel p = Parcel.obtain();
		c.writeToParcel(p, 0);
		p.setDataPosition(0);
		CommandClass r = CommandClass.CREATOR.createFromParcel(p);
		assertEquals(82, r.getCode());
		assertEquals(1, r.getType());
		assertEquals(123456, r.getNumber());
		assertEquals(55.75, r.getopD(1), 0);
		assertEquals(37.61, r.getopD(2), 0);
		assertEquals(1, r.getopI(3));
		r.firstOper();
		// A double operand reports type 'R'.
		assertEquals('R', r.getNextOp().getType());
	}
}
