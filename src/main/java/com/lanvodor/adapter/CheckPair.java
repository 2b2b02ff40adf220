/*
 * Mutable two-value holder with value-based equality, used for a checklist entry's label and
 * checked state.
 */
package com.lanvodor.adapter;

import java.util.Objects;

public class CheckPair<F, S> {
    public F first; //first member of pair

    public S second; //second member of pair

    public CheckPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CheckPair)) {
            return false;
        }
        CheckPair p = (CheckPair) o;
        // Objects.equals treats two nulls as equal, and type arguments are never compared, so any
        // two pairs with equal members match.
        return Objects.equals(p.first, first) && Objects.equals(p.second, second);
    }

    @Override
    public int hashCode() {
        // Null members count as 0 and the two hashes are XORed, so a pair whose members hash
        // alike, e.g. ("x","x"), hashes to 0.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }


    public static <A, B> CheckPair <A, B> create(A a, B b) {
        return new CheckPair<A, B>(a, b);
    }
}
