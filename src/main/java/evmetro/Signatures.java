/*
 * Signs a PDF with a key from the Windows personal certificate store and lists the usable aliases
 * in that store. signPdfSimple registers the BouncyCastle and SunMSCAPI providers, loads the key
 * and chain for the alias, and builds OCSP, CRL and optional timestamp clients. It passes them to
 * sign, which sets up the visible appearance from SignatureOptions and writes a detached CMS
 * signature to dest. getAliasesList keeps only the key entries that pass the date and key-usage
 * checks.
 */
package evmetro;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.CertificateUtil;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.CrlClientOnline;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.OcspClient;
import com.itextpdf.text.pdf.security.OcspClientBouncyCastle;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClient;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.security.mscapi.SunMSCAPI;

public class Signatures {

    public void signPdfSimple(String src, String dest, String alias, String pass, File tmpFile, SignatureOptions sigOpt) throws IOException, DocumentException, GeneralSecurityException, Exception {
      BouncyCastleProvider providerBC = new BouncyCastleProvider();
      // Security.addProvider skips a provider whose name is already installed, so repeated calls
      // do not stack duplicates.
      Security.addProvider(providerBC);
      SunMSCAPI providerMSCAPI = new SunMSCAPI();
      Security.addProvider(providerMSCAPI);

      // Windows-MY is the current user's personal store, reached through SunMSCAPI. It is loaded
      // with no stream and no password, and the key is fetched without a password.
      KeyStore ks = KeyStore.getInstance("Windows-MY");
      ks.load(null,null);
      PrivateKey pk = (PrivateKey) ks.getKey(alias,null);
      // An alias that is not in the store gives a null chain, so the loop below fails with a
      // NullPointerException.
      Certificate[] chain = ks.getCertificateChain(alias);

      OcspClient ocspClient = new OcspClientBouncyCastle();
      // tsaClient stays null when no certificate in the chain names a TSA, and the signature then
      // carries no timestamp.
      TSAClient tsaClient = null;
      // Use the first TSA URL found in the certificate chain
      for (int i = 0; i < chain.length; i++) {
        X509Certificate cert = (X509Certificate)chain[i];
        String tsaUrl = CertificateUtil.getTSAURL(cert);
        if (tsaUrl != null) {
          tsaClient = new TSAClientBouncyCastle(tsaUrl);
          break;
        }
      }
      List<CrlClient> crlList = new ArrayList<>();
      // CrlClientOnline takes its CRL download locations from the certificates in the chain.
      crlList.add(new CrlClientOnline(chain));

      // The provider name makes the private-key operation run through the MSCAPI provider that
      // supplied the key. 20000 is the number of bytes reserved in the PDF for the signature
      // container.
      boolean signed = sign(src, dest, chain, pk, "SHA-256", providerMSCAPI.getName(), 
                            MakeSignature.CryptoStandard.CMS, crlList, ocspClient, tsaClient, 20000, tmpFile, sigOpt);
      if ( !signed ){
          throw new Exception("No se ha firmado el documento");
      }
    }

    private boolean sign(String src, String dest, Certificate[] chain, PrivateKey pk, String digestAlgorithm, String provider, MakeSignature.CryptoStandard subfilter, Collection<CrlClient> crlList, OcspClient ocspClient, TSAClient tsaClient, int estimatedSize, File tmpFile, SignatureOptions sigOpt) throws GeneralSecurityException, IOException, DocumentException, Exception {
        PdfReader reader = new PdfReader(src);
        // The '\0' keeps the source PDF version, and tmpFile buffers the output instead of memory.
        // Append mode (true) adds a new revision, so signatures already in the document remain
        // intact.
        PdfStamper stamper  = PdfStamper.createSignature(reader, new FileOutputStream(dest), '\0', tmpFile, true);        
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        appearance.setReason(sigOpt.pdfReason);
        appearance.setLocation(sigOpt.pdfLocation);
        appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.NAME_AND_DESCRIPTION);
        
        if (!sigOpt.pdfImageSig.isEmpty()) {
            // Text-only mode is the default, and a configured image switches it to image plus
            // description.
            appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
            // GetImage returns an AWT image, which is converted here with no transparent colour.
            appearance.setSignatureGraphic(Image.getInstance(sigOpt.GetImage(), null));
        }
        
        int tPageSig = sigOpt.pdfPageSig;
        // For example, a page of 0 (the default) or a negative page on a 5-page document signs
        // page 5. A page number above the page count is passed on unchanged.
        if ( sigOpt.pdfPageSig < 1 ){
            tPageSig = reader.getNumberOfPages();
        }
        System.out.println("PAGINA: " + tPageSig);
        String _pdfFormField = sigOpt.pdfFormField;
        // With no field name, a new visible field with a random UUID name is placed at the
        // configured box on the chosen page. Otherwise the named existing field is signed, and the
        // box and page are ignored.
        if (sigOpt.pdfFormField.isEmpty()) {
            _pdfFormField = "jaxpdfSignature_" + UUID.randomUUID();
            appearance.setVisibleSignature(new Rectangle(sigOpt.pdfPosX,sigOpt.pdfPosY,sigOpt.pdfPosXX,sigOpt.pdfPosYY), tPageSig, _pdfFormField);
        }else{
            appearance.setVisibleSignature(_pdfFormField);        
        }
        ExternalSignature pks = new PrivateKeySignature(pk, digestAlgorithm, provider);
        ExternalDigest digest = new BouncyCastleDigest();
        // The CMS container, with the chain, CRL, OCSP and timestamp data, must fit into the
        // estimatedSize bytes reserved earlier, or iText throws.
        MakeSignature.signDetached(appearance, digest, pks, chain, crlList, ocspClient, tsaClient, estimatedSize, subfilter);
        stamper.close();
        reader.close();        
        return true;
    }

    public List<String> getAliasesList() throws Exception {
        // DEVUELVE UNA LISTA DE CERTIFICADOS
        List<String> tmpResult = new ArrayList<String>();
        try {
            KeyStore aKs = KeyStore.getInstance("Windows-MY");
            aKs.load(null,null);                    
            Enumeration<String> tmpAliases = aKs.aliases();
            boolean checkValidity = true;
            boolean checkKeyUsage = true;
            boolean checkCriticalExtensions = false;
            
            while ( tmpAliases.hasMoreElements() ) {
            String tmpAlias = tmpAliases.nextElement();
                // Only entries that hold a private key are offered, because certificate-only
                // entries cannot sign.
                if( aKs.isKeyEntry(tmpAlias) ){
                    // AGREGAMOS EL ALIAS A LA LISTA
                    Certificate tmpCert = aKs.getCertificate(tmpAlias);
                    boolean tmpAddAlias = true;
                    if ( checkValidity || checkKeyUsage ){
                        // Certificates that are not X.509 skip both checks and are kept.
                        if ( tmpCert instanceof X509Certificate ){
                            X509Certificate tmpX509 = (X509Certificate)tmpCert;
                            if ( checkValidity ) {
                                try {
                                    // Validity is checked against the current time, so expired and
                                    // not-yet-valid certificates are dropped.
                                    tmpX509.checkValidity();
                                } catch (CertificateExpiredException | CertificateNotYetValidException e){
                                    tmpAddAlias = false;
                                }
                            }
                            if ( checkKeyUsage ){
                                boolean[] keyUsage = tmpX509.getKeyUsage();
                                // Bits 0 and 1 are digitalSignature and nonRepudiation. A
                                // certificate is dropped only if it has a key usage extension with
                                // both bits off, for example one with only keyEncipherment set. A
                                // certificate with no extension (null) is kept.
                                if (keyUsage != null && keyUsage.length > 0  && !keyUsage[0] && !keyUsage[1] ){
                                    tmpAddAlias = false;
                                }
                            }
                        }
                    }
                    if ( tmpAddAlias ){
                        tmpResult.add(tmpAlias);                        
                    }
                }                
            }
            return tmpResult;
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e){
            // Errors opening or reading the store are printed and rethrown with a fixed message
            // and the original cause.
            System.out.println(e.toString());
            throw new Exception("Error al recuperar la lista de certificados", e);
        }
    }

}
