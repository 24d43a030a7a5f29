/*
 * Starts applet.ServidorCertificado as a separate JVM from target/classes and checks that
 * enviardatos returns the server's reply, that values with &, + and % reach it intact, and that it
 * returns the error text once the server is gone.
 */
package evmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

public class formularioTest {

    @Test
    public void registraElCertificadoDeLaMaquinaOAvisaDelError() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process servidor = new ProcessBuilder(java, "-cp", "target/classes", "applet.ServidorCertificado").start();
        try {
            // Blocks until the server prints its first line, which happens only after start(), so
            // the requests do not hit a closed port.
            new BufferedReader(new InputStreamReader(servidor.getInputStream())).readLine();
            String respuesta = new formulario().enviardatos("Firma Digital", "00-1A-2B-3C-4D-5E");
            assertTrue(respuesta, respuesta.contains("Firma Digital") && respuesta.contains("00-1A-2B-3C-4D-5E"));
            respuesta = new formulario().enviardatos("Perez & Cia+1 100%", "00-1A-2B-3C-4D-5E");
            assertTrue(respuesta, respuesta.contains("Certificado Perez & Cia+1 100% registrado"));
        } finally {
            servidor.destroy();
            servidor.waitFor();
        }
        // The process has been destroyed and waited for, so the port is closed and only the error
        // text can come back.
        assertEquals("Error al registrar Certificados", new formulario().enviardatos("Firma Digital", "00-1A-2B-3C-4D-5E"));
    }
}
