/*
 * Pairs a two-argument consumer with a list of validators and exposes both through getters and
 * setters. It never runs either one, so whoever holds it decides when to call them.
 */
package coldfusion.cloud.util;

import coldfusion.cloud.validator.Validator;

import java.util.List;
import java.util.function.BiConsumer;

public class ConsumerValidator <T,V> {

    BiConsumer<T,V> biConsumer;
    List<Validator> validators;

    public ConsumerValidator(BiConsumer<T, V> biConsumer, List<Validator> validators) {
        this.biConsumer = biConsumer;
        // The list reference is stored as given, so later changes the caller makes to that list
        // show up here.
        this.validators = validators;
    }

    public BiConsumer<T, V> getBiConsumer() {
        return biConsumer;
    }

    public void setBiConsumer(BiConsumer<T, V> biConsumer) {
        this.biConsumer = biConsumer;
    }

    public List<Validator> getValidators() {
        return validators;
    }

    public void setValidators(List<Validator> validators) {
        this.validators = validators;
    }
}
