// Sustituto del servidor de registro certificado.php (pagina PHP que no es parte de este proyecto):
// recibe por POST los campos certificado y mac, registra ese certificado para esa MAC y responde con lo registrado.
package applet;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class ServidorCertificado {

    public static void main(String[] args) throws Exception {
        Map<String, String> registros = new HashMap<>();
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 4000), 0);
        servidor.createContext("/applet/certificado.php", intercambio -> {
            Map<String, String> campos = new HashMap<>();
            Scanner cuerpo = new Scanner(intercambio.getRequestBody(), "UTF-8").useDelimiter("\\A");
            for (String par : (cuerpo.hasNext() ? cuerpo.next() : "").split("&")) {
                String[] claveValor = par.split("=", 2);
                if (claveValor.length == 2) {
                    campos.put(claveValor[0], URLDecoder.decode(claveValor[1], "UTF-8"));
                }
            }
            String respuesta;
            if (!campos.containsKey("certificado")) {
                respuesta = "Falta el campo certificado";
            } else if (!campos.containsKey("mac")) {
                respuesta = "Falta el campo mac";
            } else {
                registros.put(campos.get("mac"), campos.get("certificado"));
                respuesta = "Certificado " + campos.get("certificado") + " registrado para la MAC " + campos.get("mac");
            }
            byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
            intercambio.sendResponseHeaders(200, bytes.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(bytes);
            }
        });
        servidor.start();
        System.out.println("Registro de certificados en http://localhost:4000/applet/certificado.php");
    }
}
