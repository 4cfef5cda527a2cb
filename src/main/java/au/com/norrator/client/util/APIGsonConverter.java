/*
 * Retrofit converter for responses wrapped in an envelope. It parses the whole body as a JSON map,
 * then converts only its "data" member to the type Retrofit requested. Read and parse failures
 * both surface as ConversionException. The reader is closed whatever the outcome.
 */
package au.com.norrator.client.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Map;

import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;

public class APIGsonConverter extends GsonConverter {
    private Gson gson;

    public APIGsonConverter(Gson gson) {
        super(gson);
        this.gson = gson;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        String charset = "UTF-8";
        if (body.mimeType() != null) {
            // A charset in the Content-Type header overrides the UTF-8 default.
            charset = MimeUtil.parseCharset(body.mimeType(), charset);
        }
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(body.in(), charset);

            // fromJson also makes sure the whole document was consumed
            Map res = gson.fromJson(isr, Map.class);
            // A null map, as from an empty body, is rejected. A missing "data" key instead
            // serializes to JSON null, so the result is null.
            if (res == null) throw new ConversionException("Empty response body");

            // only the "data" member is converted to the requested type
            return gson.fromJson(gson.toJson(res.get("data")), type);

        } catch (IOException | JsonParseException e) {
            throw new ConversionException(e);
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}
