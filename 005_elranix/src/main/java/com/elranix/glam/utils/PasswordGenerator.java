/*
 * Builds random passwords with the vt-middleware password library. A builder holds four on/off
 * switches for character classes, all on by default, and build() hands that builder to a new
 * generator. On each call, generate turns the switches into a list of character rules and passes
 * that list, with the length, to the library's generator.
 */
package com.elranix.glam.utils;

import edu.vt.middleware.password.CharacterRule;
import edu.vt.middleware.password.DigitCharacterRule;
import edu.vt.middleware.password.LowercaseCharacterRule;
import edu.vt.middleware.password.NonAlphanumericCharacterRule;
import edu.vt.middleware.password.UppercaseCharacterRule;

import java.util.ArrayList;
import java.util.List;

public final class PasswordGenerator {
 
    /**
     * The builder is kept by reference, not copied, so changing its switches after build() changes
     * what later generate calls produce.
     */
    private final PasswordGenerator.PasswordGeneratorBuilder builder;
 
    private PasswordGenerator(final PasswordGeneratorBuilder builder) {
        this.builder = builder;
    }
 
    public static class PasswordGeneratorBuilder {
 
        private boolean useLower = true;
        private boolean useUpper = true;
        private boolean useDigits = true;
        private boolean usePunctuation = true;
 
        /**
         * Each setter returns the builder so calls can be chained, e.g. new
         * PasswordGeneratorBuilder().usePunctuation(false).build().
         */
        public PasswordGeneratorBuilder useLower(final boolean useLower) {
            this.useLower = useLower;
            return this;
        }
 
        public PasswordGeneratorBuilder useUpper(final boolean useUpper) {
            this.useUpper = useUpper;
            return this;
        }
 
        public PasswordGeneratorBuilder useDigits(final boolean useDigits) {
            this.useDigits = useDigits;
            return this;
        }
 
        public PasswordGeneratorBuilder usePunctuation(
                final boolean usePunctuation) {
            this.usePunctuation = usePunctuation;
            return this;
        }
 
        public PasswordGenerator build() {
            return new PasswordGenerator(this);
        }
    }
 
    
    /**
     * A new rule list and a new library generator are made on every call. The rules follow the
     * switches as they stand at that moment, so two calls can differ if the builder changed in
     * between.
     */
    public String generate(final int length) {
        final List<CharacterRule> ruleSet = new ArrayList<>();
 
        if (this.builder.useLower) {
            ruleSet.add(new LowercaseCharacterRule());
        }
 
        if (this.builder.useUpper) {
            ruleSet.add(new UppercaseCharacterRule());
        }
 
        if (this.builder.useDigits) {
            ruleSet.add(new DigitCharacterRule());
        }
 
        if (this.builder.usePunctuation) {
            ruleSet.add(new NonAlphanumericCharacterRule());
        }
 
        final edu.vt.middleware.password.PasswordGenerator generator = new edu.vt.middleware.password.PasswordGenerator();
 
        return generator.generatePassword(length, ruleSet);
    }
}
