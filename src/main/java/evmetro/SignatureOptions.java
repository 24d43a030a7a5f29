/*
 * Holds the settings for one PDF signature as public fields: signer text, reason, location, the
 * corners of the visible box, target page, form field name and an optional image source. The
 * constructor fills in defaults, and the two setters accept only "F" or "U". GetImage uses
 * pdfImageSigType to read pdfImageSig from a file path or a URL. The GetNull helpers replace a
 * null string with a default before parsing.
 */
package evmetro;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class SignatureOptions {
    public String   pdfFirmante;
    public String   pdfReason;
    public String   pdfLocation;
    public Boolean  pdfShowSig;
    public int      pdfPosX;
    public int      pdfPosY;
    public int      pdfPosXX;
    public int      pdfPosYY;
    public int      pdfPageSig;
    public String   pdfFormField;
    public String   pdfImageSig;
    public String   valTipoDocumento;
    public String   valRol;
    public String   pdfFileType = "";
    public String   pdfImageSigType;

    /**
     * Any value other than "F" or "U" throws, and a null argument throws a NullPointerException
     * from equals.
     */
    public void setpdfFileType(String pdfFileType) throws Exception {
        if ( !pdfFileType.equals("F") && !pdfFileType.equals("U")){
            throw new Exception("El tipo de archivo a firmar debe ser F (File) o U (Url)");
        }
        this.pdfFileType = pdfFileType;
    }
    public void setpdfImageSigType(String pdfImageSigType) throws Exception {
        if ( !pdfImageSigType.equals("F") && !pdfImageSigType.equals("U") ){
            throw new Exception("El tipo de archivo de la imagen debe ser F (File) o U (Url)");
        }
        this.pdfImageSigType = pdfImageSigType;        
    }
    
    /**
     * The default box runs from (36,748) to (144,780), so it is 108 wide and 32 high. A page of 0
     * makes sign use the last page.
     */
    public SignatureOptions(){
        pdfFirmante     = "";
        pdfReason       = "";
        pdfLocation     = "Oficina Central";
        pdfShowSig      = true;
        pdfPosX         = 36;
        pdfPosY         = 748;
        pdfPosXX        = 144;
        pdfPosYY        = 780;
        pdfPageSig      = 0;
        pdfFormField    = "";
        pdfImageSig     = "";
        pdfImageSigType = "";
        valTipoDocumento= "";
        valRol          = "";
    }


    public Image GetImage() throws IOException,Exception {
        Image img = null;
        try {
            if ( pdfImageSig != "" ){
                // Any type other than "F" or "U", including the default "", leaves img null, and
                // the check below turns that into an exception.
                switch(pdfImageSigType){
                    case "F":
                        img = ImageIO.read(new File(pdfImageSig));
                        break;
                    case "U":
                        img = ImageIO.read(new URL(pdfImageSig));
                        break;
                }
            }
            // ImageIO.read also returns null when no installed reader recognises the data.
            if ( img == null ){
                throw new Exception("La imagen no se ha cargado \n[" + this.pdfImageSigType + "][" + this.pdfImageSig + "]");
            }
            return img;
        } catch(Exception e){
            // Every failure, including the null-image exception thrown just above, is printed and
            // wrapped again, so callers get one message with the cause attached.
            System.out.println(e.toString());
            throw new Exception("Error al recuperar la imagen de la firma: \n" + e.getMessage(), e);
        }
    }

    public boolean GetNullBolean(String obj){
        // A null value becomes true, and any text other than "true" in any letter case gives
        // false.
        if ( obj == null ){ obj = "true"; }
        return Boolean.valueOf(obj);
    }
    public int GetNullInt(String obj){
        // A null value becomes 0, and text that is not a number throws NumberFormatException.
        if ( obj == null ){ obj = "0"; }
        return Integer.valueOf(obj);
    }
    public String GetNullString(String obj){
        if ( obj == null ){ obj = ""; }
        return obj;
    }
}
