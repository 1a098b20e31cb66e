/*
 * Two jobs by kind. Kind 7: Reed-Solomon decoder over the Galois field in target (the barcode
 * codeword decoder CallbackDispatcher3 uses); decode corrects received in place: syndromes at
 * alpha^(base + j), the error locator by Berlekamp-Massey, the error positions by Chien search and
 * their values by Forney's formula; received holds the codewords highest degree first. Kind 12:
 * call callback completing the future in target with the response body, or exceptionally with an
 * HttpException for an unsuccessful response or with the call's failure.
 */
package com.pelverex.ai.service;

import com.google.zxing.common.reedsolomon.ReedSolomonException;

public final class CompositeTask implements sytafen.retrofit2.RetrofitCallback {
    public final Object target;
    public final int kind;
    private final d4.GaloisField field;

    public CompositeTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
        this.field = target instanceof d4.GaloisField ? (d4.GaloisField) target : null;
    }

    @Override
    public void onResponse(sytafen.retrofit2.HttpCall call, sytafen.retrofit2.MultiCallbackHolder response) {
        sytafen.retrofit2.CallFuture future = (sytafen.retrofit2.CallFuture) target;
        if (((okhttp3.Response) response.b).isSuccessful()) {
            future.complete(response.c);
        } else {
            future.completeExceptionally(new sytafen.retrofit2.HttpException(response));
        }
    }

    @Override
    public void onFailure(sytafen.retrofit2.HttpCall call, Throwable error) {
        ((sytafen.retrofit2.CallFuture) target).completeExceptionally(error);
    }

    /** Corrects up to twoS / 2 errors in received; returns how many were corrected. */
    public int decode(int twoS, int[] received) throws ReedSolomonException {
        int n = received.length;
        int[] syndromes = new int[twoS];
        boolean noError = true;
        for (int j = 0; j < twoS; j++) {
            int value = evaluate(received, exp(j + field.generatorBase));
            syndromes[j] = value;
            if (value != 0) {
                noError = false;
            }
        }
        if (noError) {
            return 0;
        }

        // Berlekamp-Massey: locator[] low degree first, locator[0] = 1.
        int[] locator = new int[twoS + 1];
        int[] previous = new int[twoS + 1];
        locator[0] = 1;
        previous[0] = 1;
        int errors = 0;
        int shift = 1;
        int previousDiscrepancy = 1;
        for (int step = 0; step < twoS; step++) {
            int discrepancy = syndromes[step];
            for (int i = 1; i <= errors; i++) {
                discrepancy ^= field.multiply(locator[i], syndromes[step - i]);
            }
            if (discrepancy == 0) {
                shift++;
                continue;
            }
            int scale = field.multiply(discrepancy, inverse(previousDiscrepancy));
            int[] saved = locator.clone();
            for (int i = 0; i + shift <= twoS; i++) {
                locator[i + shift] ^= field.multiply(scale, previous[i]);
            }
            if (2 * errors <= step) {
                errors = step + 1 - errors;
                previous = saved;
                previousDiscrepancy = discrepancy;
                shift = 1;
            } else {
                shift++;
            }
        }
        if (2 * errors > twoS) {
            throw new ReedSolomonException("Too many errors");
        }

        // Omega(x) = S(x) * Lambda(x) mod x^twoS, low degree first.
        int[] omega = new int[twoS];
        for (int i = 0; i < twoS; i++) {
            int value = 0;
            for (int k = 0; k <= Math.min(i, errors); k++) {
                value ^= field.multiply(locator[k], syndromes[i - k]);
            }
            omega[i] = value;
        }

        // Chien search over every degree position of the block, then Forney's formula.
        int found = 0;
        int order = field.size - 1;
        for (int position = 0; position < n && position < order; position++) {
            int xInverse = exp((order - position) % order);
            if (evaluateLow(locator, errors, xInverse) != 0) {
                continue;
            }
            int derivative = 0;
            int power = 1;
            for (int i = 1; i <= errors; i++) {
                if ((i & 1) == 1) {
                    derivative ^= field.multiply(locator[i], power);
                }
                power = field.multiply(power, xInverse);
            }
            if (derivative == 0) {
                throw new ReedSolomonException("Bad error location");
            }
            int x = exp(position);
            // X^(1 - base): base 0 multiplies by X, base 1 by 1, higher bases divide.
            int factor = power(x, 1 - field.generatorBase);
            int magnitude = field.multiply(field.multiply(factor, evaluateLow(omega, twoS - 1, xInverse)), inverse(derivative));
            received[n - 1 - position] ^= magnitude;
            found++;
        }
        if (found != errors) {
            throw new ReedSolomonException("Error locator degree does not match number of roots");
        }
        return errors;
    }

    private int exp(int power) {
        int order = field.size - 1;
        return field.expTable[((power % order) + order) % order];
    }

    private int inverse(int value) {
        if (value == 0) {
            throw new ArithmeticException();
        }
        return field.expTable[(field.size - 1 - field.logTable[value]) % (field.size - 1)];
    }

    private int power(int value, int exponent) {
        if (exponent == 0) {
            return 1;
        }
        return exp(field.logTable[value] * exponent);
    }

    /** Value of a polynomial given highest degree first at x (Horner). */
    private int evaluate(int[] coefficients, int x) {
        int result = 0;
        for (int coefficient : coefficients) {
            result = field.multiply(result, x) ^ coefficient;
        }
        return result;
    }

    /** Value of a polynomial given low degree first (degree up to maxDegree) at x. */
    private int evaluateLow(int[] coefficients, int maxDegree, int x) {
        int result = 0;
        for (int i = maxDegree; i >= 0; i--) {
            result = field.multiply(result, x) ^ coefficients[i];
        }
        return result;
    }
}
