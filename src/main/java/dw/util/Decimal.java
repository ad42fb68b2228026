/*
 * Immutable decimal value for scripts, backed by BigDecimal. Every arithmetic call returns a new
 * Decimal and leaves the receiver unchanged. Doubles enter through BigDecimal.valueOf, which uses
 * their shortest decimal form, so 0.1 becomes exactly 0.1. Division is bounded to DECIMAL128
 * precision, and percent helpers scale by a factor built from the percentage.
 */
package dw.util;

import com.dralelor.core.script.capi.adapter.Adapter;
import com.dralelor.core.script.capi.adapter.AdapterFactory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class Decimal extends Adapter<BigDecimal> {

    public static class Factory extends AdapterFactory<Decimal, BigDecimal> {

        @Override
        public Decimal ctor(BigDecimal iobj) {
            return new Decimal(iobj);
        }

        public static Factory instance = new Factory();
    }

    private Decimal(BigDecimal iobj) {
        super(iobj);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Decimal) {
            // BigDecimal.equals also compares scale, so 1.0 and 1.00 are not equal here.
            return impl.equals(((Decimal) other).impl);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }

    public Decimal() {
        super(BigDecimal.ZERO);
    }

    public Decimal(double value) {
        // valueOf avoids the binary expansion that new BigDecimal(double) would keep.
        super(BigDecimal.valueOf(value));
    }

    public Decimal(String value) {
        // Text that is not a valid number makes BigDecimal throw NumberFormatException.
        super(new BigDecimal(value));
    }

    public double get() {
        return impl.doubleValue();
    }

    public Decimal add(double value) {
        return new Decimal(impl.add(BigDecimal.valueOf(value)));
    }

    public Decimal add(Decimal value) {
        return new Decimal(impl.add(value.impl));
    }

    public Decimal subtract(double value) {
        return new Decimal(impl.subtract(BigDecimal.valueOf(value)));
    }

    public Decimal subtract(Decimal value) {
        return new Decimal(impl.subtract(value.impl));
    }

    public Decimal multiply(double value) {
        return new Decimal(impl.multiply(BigDecimal.valueOf(value)));
    }

    public Decimal multiply(Decimal value) {
        return new Decimal(impl.multiply(value.impl));
    }

    public Decimal divide(double value) {
        // DECIMAL128 (34 digits) lets 1 / 3 round instead of throwing for a non-terminating
        // result. Dividing by zero still throws.
        return new Decimal(impl.divide(BigDecimal.valueOf(value), MathContext.DECIMAL128));
    }

    public Decimal divide(Decimal value) {
        return new Decimal(impl.divide(value.impl, MathContext.DECIMAL128));
    }

    public Decimal negate() {
        return new Decimal(impl.negate());
    }

    public Decimal abs() {
        return new Decimal(impl.abs());
    }

    public Decimal addPercent(double value) {
        BigDecimal percent = BigDecimal.valueOf(value);
        // Dividing by 100 always terminates, so no MathContext is needed. For example, 10 becomes
        // 1.1, and 200 times 1.1 gives 220.0.
        percent = percent.divide(new BigDecimal(100)).add(BigDecimal.ONE);
        return new Decimal(impl.multiply(percent));
    }

    public Decimal addPercent(Decimal value) {
        BigDecimal percent = value.impl;
        percent = percent.divide(new BigDecimal(100)).add(BigDecimal.ONE);
        return new Decimal(impl.multiply(percent));
    }

    public Decimal subtractPercent(double value) {
        BigDecimal percent = BigDecimal.valueOf(value);
        // For example, 25 becomes 0.75, and 200 times 0.75 gives 150.00.
        percent = BigDecimal.ONE.subtract(percent.divide(new BigDecimal(100)));
        return new Decimal(impl.multiply(percent));
    }

    public Decimal subtractPercent(Decimal value) {
        BigDecimal percent = value.impl;
        percent = BigDecimal.ONE.subtract(percent.divide(new BigDecimal(100)));
        return new Decimal(impl.multiply(percent));
    }

    public Decimal round(int decimals) {
        // HALF_UP rounds 2.345 to 2.35 with 2 decimals. A negative count rounds to tens, hundreds
        // and so on.
        return new Decimal(impl.setScale(decimals, RoundingMode.HALF_UP));
    }

    @Override
    public Object valueOf() {
        // The script's primitive value is a double, so script arithmetic on it loses the decimal
        // precision.
        return impl.doubleValue();
    }

    @Override
    public String toString() {
        return impl.toString();
    }
}
