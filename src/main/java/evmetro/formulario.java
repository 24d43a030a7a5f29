/*
 * Posts a certificate string and a MAC address as URL-encoded form fields to a fixed local HTTP
 * endpoint. It returns the reply body as one string, or a fixed error message on any IOException.
 * formato puts each dash-separated part of a string on its own line.
 */
package evmetro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class formulario {

    public String enviardatos(String certificado, String macAddress) {
        try {

            String data = "certificado=" + URLEncoder.encode(certificado, "UTF-8") + "&mac=" + URLEncoder.encode(macAddress, "UTF-8");

            URL url = new URL("http://localhost:4000/applet/certificado.php");
            URLConnection conn = url.openConnection();
            // Enabling output turns the request into a POST whose body is the form data written
            // below.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = "";
            String tmp = "";

            while ((line = rd.readLine()) != null) {
                // readLine strips line endings, so the lines of the reply are joined with no
                // separator.
                tmp += line;
            }
            wr.close();
            rd.close();
            return (tmp);

        } catch (IOException ex) {
            return ("Error al registrar Certificados");
        }
    }

    private String formato(String tmp) {
        // For example, "a-b" becomes "a\nb\n", since every part gets a newline. Trailing dashes
        // add nothing because split drops trailing empty parts.
        String[] r = tmp.split("-");
        tmp = "";
        for (int j = 0; j < r.length; j++) {
            tmp = tmp + r[j] + "\n";
        }
        return tmp;
    }
}
