/*
 * Sends each server call as a URL-encoded POST to a base URL followed by the method name, then
 * reduces the XML reply to its text. Every public method only picks the base and names the form
 * fields. post builds the body from alternating name and value arguments, writes it, reads the
 * reply and disconnects. The main base is read again on every call, so a property set at run time
 * reaches the next request.
 */
package app.lansator.webservice;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The app's calls to its server. Each posts one form and returns the text of the XML reply
 * (JSON, or a word such as "Não logado!"). The main server's address is the system property
 * "lansator.api", this machine by default; a city's own server comes with the city.
 */
public class ApiAtu {
    public static final String URL_PROPERTY = "lansator.api";

    /**
     * Falls back to the local default only when the property is unset. The default ends in a slash
     * so that method names can be appended directly.
     */
    private static String urlPrincipal() {
        return System.getProperty(URL_PROPERTY, "http://localhost:8089/");
    }

    public String GetCidades(String token, String version) throws IOException, XmlPullParserException {
        return post(urlPrincipal(), "GetCidades", "token", token, "version", version);
    }

    public String GetCidadesFretado(String codigo, String token, String version) throws IOException, XmlPullParserException {
        return post(urlPrincipal(), "GetCidadesFretado", "codigo", codigo, "token", token, "version", version);
    }

    /**
     * The city methods take the city's own server as url. It must end with a slash, because post
     * appends the method name with no separator.
     */
    public String GetLinhas(String url, String cityId, String token, String version) throws IOException, XmlPullParserException {
        return post(url, "GetLinhas", "cidade", cityId, "token", token, "version", version);
    }

    public String GetLinhasMae(String url, String cityId, String token, String version) throws IOException, XmlPullParserException {
        return post(url, "GetLinhasMae", "cidade", cityId, "token", token, "version", version);
    }

    public String GetFavoritos(String url, String cityId, String token, String version) throws IOException, XmlPullParserException {
        return post(url, "GetFavoritos", "cidade", cityId, "token", token, "version", version);
    }

    public String GetFeriados(String url, String cityId, String token, String version) throws IOException, XmlPullParserException {
        return post(url, "GetFeriados", "cidade", cityId, "token", token, "version", version);
    }

    public String SetFavoritos(String url, String cityId, String favoritos, String token, String version) throws IOException, XmlPullParserException {
        return post(url, "SetFavoritos", "cidade", cityId, "favoritos", favoritos, "token", token, "version", version);
    }

    public String SalvarPushToken(String url, String cityId, String pushToken, String token, String version) throws IOException, XmlPullParserException {
        return post(url, "SalvarPushToken", "cidade", cityId, "push_token", pushToken, "token", token, "version", version);
    }

    /**
     * idParada is sent as its decimal text.
     */
    public String GetPrevisoes(String url, String cityId, int idParada, String token, String version) throws IOException, XmlPullParserException {
        return post(url, "GetPrevisoes", "cidade", cityId, "parada", String.valueOf(idParada), "token", token, "version", version);
    }

    /**
     * fields must come in name and value pairs. An odd count throws ArrayIndexOutOfBoundsException
     * at fields[i + 1]. A null value is sent as an empty one, and names are not encoded.
     */
    private String post(String url, String method, String... fields) throws IOException, XmlPullParserException {
        StringBuilder form = new StringBuilder();
        // Example: ("token", "a b", "version", "1") gives "token=a+b&version=1", since URLEncoder
        // turns a space into +.
        for (int i = 0; i < fields.length; i += 2) {
            if (i > 0)
                form.append('&');
            form.append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url + method).openConnection();
        try {
            // setDoOutput must be set before getOutputStream, or the request body cannot be
            // written.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            // The body is written and the stream closed before the reply is read. For an error
            // status, getInputStream throws IOException instead of returning the reply.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder text = new StringBuilder();
                // Only TEXT events are kept. Tags and attributes are dropped, and the text of all
                // elements is joined with no separator.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.TEXT)
                        text.append(parser.getText());
                }
                return text.toString();
            }
        } finally {
            // Disconnects in finally, so the connection is released even when writing, reading or
            // parsing throws.
            conn.disconnect();
        }
    }
}
