package coldfusion.cloud.util;

import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.cloud.validator.Validator;

import com.adobe.cfsetup.constants.Messages;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * class to Validate & Typecast Fields coming as input
 */

public enum ValidatorFiller {
    INSTANCE;

    /**
     * Map<String, Object> - will contain the input fields
     * @param <T> - can be any type
     * @param filler - object used in BiConsumer to generate new T object (it can be a State Object)
     * @param input - will contain all the input fields
     * @param consumerMap - will have all fields , corresponding BiConsumers - check declaration of ConsumerMap for more details
     */
    public  <T>  void fillObject(T filler,Map<String, Object> input,ConsumerMap consumerMap){
        fillObject(filler, input, consumerMap, false);
    }

    /**
     * When avoidless is true, input keys that have no consumer are ignored instead of rejected.
     */
    public  <T>  void fillObject(T filler,Map<?, ?> input,ConsumerMap consumerMap, boolean avoidless){

        // Null input leaves the filler untouched and skips all validation.
        if(Objects.isNull(input)){
            return;
        }

        // A copy is taken so that removeAll does not strip keys from the caller's map.
        final Set<Object> inputKeys=new HashSet<>(input.keySet());
        final Set<String> consumerKeys=consumerMap.keySet();

        if (!avoidless){
            inputKeys.removeAll(consumerKeys);

            if(!inputKeys.isEmpty()){
                StringBuilder unknownKeys=new StringBuilder();
                inputKeys.forEach(key ->  unknownKeys.append(key).append(", "));

                String messagePhrase="Unknown Fields : ";
                if(inputKeys.size()==1)
                    messagePhrase="Unknown Field : ";

                // Drops the trailing ", ". For example, keys a and b give "Unknown Fields : a, b",
                // in HashSet order.
                throw new FieldValidationFailedException(messagePhrase+unknownKeys.toString().substring(0,unknownKeys.length()-2));
            }
        }

        consumerMap.entrySet().forEach(entry->{

            final ConsumerValidator consumerValidator=entry.getValue();
            // Keys that are absent still go through validation with a null value, so every
            // validator must accept null.
            Object value = input.get(entry.getKey());

            if(consumerValidator!=null) {

                List<Validator> validators=consumerValidator.getValidators();
                if(validators!=null){
                    validators.forEach(validator -> {
                        // A false result becomes an exception here, although validators may also
                        // throw their own.
                        if (!validator.validate(value))
                            throw new FieldValidationFailedException("Validation failed for key "+entry.getKey()+" which has value passed as "+value);
                    });
                }

                BiConsumer<T, Object> biConsumer=consumerValidator.getBiConsumer();

                // The consumer runs only for keys that are present, including keys explicitly
                // mapped to null.
                if(biConsumer!=null  && input.containsKey(entry.getKey())){
                    try{
                        biConsumer.accept(filler, value);
                    }catch(ValidationException ve){
                        // Rethrown unchanged so that its message is not wrapped a second time.
                        throw ve;
                    }
                    catch(Exception e){
                        throw new ValidationException(Messages.getString("CLOUD_CREDENTIALS.fieldException", entry.getKey(), e.getMessage()));
                    }
                }
            }
        });
    }

}
