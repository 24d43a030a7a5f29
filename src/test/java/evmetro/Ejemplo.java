/*
 * Runs one signing end to end from the command line: it lists the signing aliases, signs the PDF
 * in args[0] into args[1] with the first alias, then registers that alias for the MAC in args[2]
 * and prints the reply. Any exception prints its message and exits with status 1.
 */
package evmetro;

import java.io.File;
import java.util.List;

// Ejemplo de uso como lo haria la pagina: Ejemplo <pdf> <destino> <mac> [imagen]
public class Ejemplo {

    public static void main(String[] args) {
        try {
            List<String> certificados = new Signatures().getAliasesList();
            System.out.println("Certificados: " + certificados);
            String alias = certificados.get(0);
            SignatureOptions opciones = new SignatureOptions();
            opciones.pdfReason = "Firmado por " + alias;
            if (args.length > 3) {
                opciones.pdfImageSig = args[3];
                opciones.setpdfImageSigType(args[3].matches("(?i)https?://.*") ? "U" : "F");
            }
            new Signatures().signPdfSimple(args[0], args[1], alias, null, File.createTempFile("firma", ".pdf"), opciones);
            System.out.println("Firmado: " + args[1]);
            System.out.println(new formulario().enviardatos(alias, args[2]));
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }
}
