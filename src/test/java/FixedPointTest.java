import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedPointTest
{
    @Test
    public void fixedPointScalesScreenSizes()
    {
        assertEquals(108, FixedPoint.mul(FixedPoint.fromInt(240), FixedPoint.parse("0.450")).toInt());
        assertEquals(56, FixedPoint.mul(FixedPoint.parse("0.175"), FixedPoint.fromInt(320)).toInt());
        assertEquals(20, FixedPoint.mul(FixedPoint.fromInt(320), FixedPoint.parse("0.0625")).toInt());
        assertEquals(0, FixedPoint.mul(FixedPoint.fromInt(320), FixedPoint.parse("0.000")).toInt());
    }
}
