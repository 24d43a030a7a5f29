// Sustituto del proveedor SunMSCAPI de un JRE de Windows (almacen de certificados de CryptoAPI).
// Sirve solo lo que llama evmetro: el KeyStore "Windows-MY", leido de un archivo PKCS12
// (propiedades windows-my.archivo y windows-my.clave), y la firma SHA256withRSA de BouncyCastle.
package sun.security.mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public final class SunMSCAPI extends Provider {

    public SunMSCAPI() {
        super("SunMSCAPI", 1.8d, "Sustituto de SunMSCAPI sobre un archivo PKCS12");
        put("KeyStore.Windows-MY", "sun.security.mscapi.SunMSCAPI$AlmacenMY");
        put("Signature.SHA256withRSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi$SHA256");
    }

    public static final class AlmacenMY extends KeyStoreSpi {
        private final char[] clave = System.getProperty("windows-my.clave", "evmetro").toCharArray();
        private KeyStore almacen;

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            try (InputStream archivo = new FileInputStream(System.getProperty("windows-my.archivo", "stubs/windows-my.p12"))) {
                almacen = KeyStore.getInstance("PKCS12");
                almacen.load(archivo, clave);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        // Windows entrega la clave privada sin pedir contrasena
        @Override
        public Key engineGetKey(String alias, char[] password) { return llamar(() -> almacen.getKey(alias, clave)); }
        @Override
        public Enumeration<String> engineAliases() { return llamar(() -> almacen.aliases()); }
        @Override
        public boolean engineIsKeyEntry(String alias) { return llamar(() -> almacen.isKeyEntry(alias)); }
        @Override
        public Certificate engineGetCertificate(String alias) { return llamar(() -> almacen.getCertificate(alias)); }
        @Override
        public Certificate[] engineGetCertificateChain(String alias) { return llamar(() -> almacen.getCertificateChain(alias)); }

        private interface Llamada<T> { T llamar() throws GeneralSecurityException; }
        private static <T> T llamar(Llamada<T> llamada) {
            try {
                return llamada.llamar();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override
        public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        /**
         * Unlike the SunMSCAPI key store of Windows JREs, which answers containsAlias, size,
         * isCertificateEntry and getCertificateAlias, this stub throws
         * UnsupportedOperationException for them.
         */
        @Override
        public boolean engineContainsAlias(String alias) { throw new UnsupportedOperationException(); }
        @Override
        public int engineSize() { throw new UnsupportedOperationException(); }
        @Override
        public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override
        public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override
        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
