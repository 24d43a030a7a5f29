/*
 * Builds PDFs with iText, signs them through Signatures and reads the output back to check the
 * signature list, validity, reason, location, page and box, plus the validation rules of
 * SignatureOptions. crearPdf writes a source PDF, optionally with an empty signature field. firmar
 * signs it with alias "firma" and reopens the result as AcroFields. TemporaryFolder gives each
 * test fresh files that JUnit deletes afterwards.
 */
package evmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignaturesTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    @Test
    public void listaSoloLosCertificadosVigentesQuePuedenFirmar() throws Exception {
        // Compared as sets, so the order in which aliases are returned does not matter.
        assertEquals(new HashSet<>(Arrays.asList("firma", "norepudio")),
                     new HashSet<>(new Signatures().getAliasesList()));
    }

    @Test
    public void firmaEnLaUltimaPaginaConMotivoYLugar() throws Exception {
        SignatureOptions opciones = new SignatureOptions();
        opciones.pdfReason = "Aprobado";
        // Two pages and no named field, so signPdfSimple has to choose the page and box itself.
        AcroFields campos = firmar(crearPdf(2, null), opciones);
        String nombre = campos.getSignatureNames().get(0);
        PdfPKCS7 firma = campos.verifySignature(nombre);
        assertEquals(1, campos.getSignatureNames().size());
        assertTrue(firma.verify());
        assertEquals("Aprobado", firma.getReason());
        assertEquals("Oficina Central", firma.getLocation());
        AcroFields.FieldPosition posicion = campos.getFieldPositions(nombre).get(0);
        // Page 2 is the last of the two pages built by crearPdf.
        assertEquals(2, posicion.page);
        Rectangle r = posicion.position;
        // The test expects the box to run from 36,748 to 144,780, which is 108 by 32 points.
        // Listing all four edges lets a mismatch show every value in one failure message.
        assertEquals(Arrays.asList(36f, 748f, 144f, 780f), Arrays.asList(r.getLeft(), r.getBottom(), r.getRight(), r.getTop()));
    }

    @Test
    public void firmaEnUnCampoExistenteConImagen() throws Exception {
        File imagen = carpeta.newFile("firma.png");
        // A blank 20 by 10 RGB image is enough, because only loading and signing are checked, not
        // how the image looks.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", imagen);
        SignatureOptions opciones = new SignatureOptions();
        opciones.pdfFormField = "campoFirma";
        opciones.pdfImageSig = imagen.getPath();
        opciones.setpdfImageSigType("F");
        // The field already exists in the source, so the signature has to fill it.
        // getSignatureNames then gives exactly that one name.
        AcroFields campos = firmar(crearPdf(1, "campoFirma"), opciones);
        assertEquals(Collections.singletonList("campoFirma"), campos.getSignatureNames());
        assertTrue(campos.verifySignature("campoFirma").verify());
    }

    @Test
    public void unaImagenQueNoExisteDetieneLaFirma() throws Exception {
        SignatureOptions opciones = new SignatureOptions();
        // The name is never created inside the temporary folder, so the file cannot exist.
        opciones.pdfImageSig = new File(carpeta.getRoot(), "no-existe.png").getPath();
        opciones.setpdfImageSigType("F");
        try {
            firmar(crearPdf(1, null), opciones);
            // fail throws AssertionError, which is an Error and not an Exception, so the catch
            // below does not swallow it.
            fail("Debio fallar");
        } catch (Exception e) {
            // The message goes first, so a different error text is shown in the failure report.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error al recuperar la imagen de la firma"));
        }
    }

    @Test
    public void reglasDeSignatureOptions() throws Exception {
        SignatureOptions opciones = new SignatureOptions();
        opciones.setpdfFileType("U");
        opciones.setpdfImageSigType("F");
        assertEquals("U", opciones.pdfFileType);
        assertEquals("F", opciones.pdfImageSigType);
        try {
            opciones.setpdfFileType("X");
            fail();
        } catch (Exception e) {
            assertEquals("El tipo de archivo a firmar debe ser F (File) o U (Url)", e.getMessage());
        }
        try {
            opciones.setpdfImageSigType("X");
            fail();
        } catch (Exception e) {
            assertEquals("El tipo de archivo de la imagen debe ser F (File) o U (Url)", e.getMessage());
        }
        assertTrue(opciones.GetNullBolean(null));
        assertEquals(0, opciones.GetNullInt(null));
        assertEquals("", opciones.GetNullString(null));
    }

    /**
     * Always writes to firmado.pdf in the temporary folder, so each test can call it only once
     * without overwriting. It passes null as the fourth argument and a fresh empty file as the
     * fifth.
     */
    private AcroFields firmar(String src, SignatureOptions opciones) throws Exception {
        String dest = new File(carpeta.getRoot(), "firmado.pdf").getPath();
        new Signatures().signPdfSimple(src, dest, "firma", null, carpeta.newFile(), opciones);
        return new PdfReader(dest).getAcroFields();
    }

    private String crearPdf(int paginas, String campo) throws Exception {
        File pdf = carpeta.newFile();
        Document documento = new Document();
        PdfWriter writer = PdfWriter.getInstance(documento, new FileOutputStream(pdf));
        documento.open();
        // Each turn starts a page and writes "Pagina i". iText ignores newPage while the first
        // page is still empty, so paginas = 2 gives exactly two pages.
        for (int i = 1; i <= paginas; i++) {
            documento.newPage();
            documento.add(new Paragraph("Pagina " + i));
        }
        if (campo != null) {
            PdfFormField firma = PdfFormField.createSignature(writer);
            firma.setFieldName(campo);
            // addAnnotation puts the widget on the current page, which after the loop is the last
            // one, in the box 36,600 to 200,650.
            firma.setWidget(new Rectangle(36, 600, 200, 650), PdfAnnotation.HIGHLIGHT_INVERT);
            writer.addAnnotation(firma);
        }
        // Closing only after the field is added writes the field together with its page.
        documento.close();
        return pdf.getPath();
    }
}
