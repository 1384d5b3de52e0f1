package coldfusion.cloud.util;

import java.io.IOException;

public class ExceptionStatusCodeMapper {

    /**
     * The exception is not inspected; every IOException yields the same code.
     */
    public static int getStatusCode( IOException e){

        // Every exception maps to HTTP 500 (internal server error).
        return 500;
    }
}
