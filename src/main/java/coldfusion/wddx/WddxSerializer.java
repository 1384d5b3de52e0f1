package coldfusion.wddx;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writes an object as a WDDX 1.0 packet through a WddxOutputStream.
 */
public class WddxSerializer {
    private final WddxObjectSerializerFactory serializerFactory = new WddxObjectSerializerFactory();

    WddxObjectSerializerFactory getSerializerFactory() {
        return serializerFactory;
    }

    public void serialize(Object obj, Writer writer) throws IOException {
        PrintWriter pw = new PrintWriter(writer);
        WddxOutputStream out = new WddxOutputStream(this, pw);
        // The header is always empty; the object is written inside data.
        out.writeUnformattedChars("<wddxPacket version='1.0'><header/><data>");
        out.writeObject(obj);
        out.writeUnformattedChars("</data></wddxPacket>");
        // checkError is read only after everything is written and flushed.
        out.flush();
        // PrintWriter keeps write errors to itself until asked.
        if (pw.checkError())
            throw new IOException("Error writing WDDX packet");
    }
}
