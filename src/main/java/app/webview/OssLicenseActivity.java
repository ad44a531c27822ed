/*
 * Shows the bundled open-source license text when the screen is opened with the SelectedMenu extra
 * set to "oss". showOssLicenses adds the menu layout, sets the header title from the wording
 * settings, pulls the body text out of the licenses XML resource and wires the header back button.
 * The back key and that button both just finish the screen.
 */
package app.webview;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nttdocomo.dshopping.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.settings.store.AppSettings;
import app.webview.util.Logger;

public class OssLicenseActivity extends BaseActivity {	
    private static final String TAG = OssLicenseActivity.class.getSimpleName();
    
    /**
     * Hamburgerメニューへもどる
     */
    private void returnToMenu() {
        Logger.logDebug(TAG,"Change Activity: PackageAppInfoActivity.");
        
        // Only finishes this activity; no other activity is started.
        finishSafely();
    }
    
    /**
     * Shows the OSS license text.
     */
    private void showOssLicenses() {
        Logger.logEnter();
        
        LayoutInflater inflater = getLayoutInflater();
        // The layout is added on top of whatever content the base activity set, filling the
        // parent.
        addContentView(inflater.inflate(R.layout.activity_package_menu_oss_info, null),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        
        // 共通ヘッダータイトル
        TextView textView = (TextView) findViewById(R.id.header_menu_title);
        textView.setText(AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_oss_license_title"));

        // Contents
        String body = null;
        TextView textBody = (TextView) findViewById(R.id.activity_package_menu_oss_info_body);
        XmlResourceParser xmlParser = null;
        try {
            xmlParser = getResources().getXml(R.xml.licenses);
            
            int type;
            
            // The parser is walked event by event until END_DOCUMENT; getName is used only in the
            // tag cases, where it returns a name.
            type = xmlParser.getEventType();  
           
            while(type != XmlPullParser.END_DOCUMENT) {
                String tag = xmlParser.getName();
                switch (type) {
	                case XmlPullParser.START_DOCUMENT: 
	                	Logger.logDebug(TAG,"Start OSS Document.");
	                    break;
	                case XmlPullParser.START_TAG: 
	                    if (tag.equals("body")) {
	                        // nextText reads the element's text and leaves the parser on the body
	                        // end tag, so the next() below moves past it; if there are several
	                        // body elements, the last one wins.
	                        body =xmlParser.nextText(); // body
	                    }
	                    break;
	                case XmlPullParser.END_TAG:  
	                    if (tag.equals("licenses")) {
	                        // The view is filled only when the closing licenses tag is reached, so
	                        // a resource without that tag leaves the view empty even if a body was
	                        // read.
	                        textBody.setText(body);
	                        Logger.logDebug(TAG,"End OSS Document.");
	                    }
	                    break;  
	                default:
	                    break;  
                }                 
                
                type = xmlParser.next();
            }
            
        } catch (XmlPullParserException e) {
            // Parse and read errors are only logged; the view keeps its current text, and the back
            // button is still wired below.
            Logger.logException(e);
        } catch (IOException e) {
            Logger.logException(e);
        } finally {
            if (xmlParser != null) {
                // The resource parser is closed on every path, including after an exception.
                xmlParser.close();
            }
        }
        
        // 共通ヘッダーの戻るボタンイベント
        ImageButton imageButton = (ImageButton) findViewById(R.id.header_menu_back);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMenu();
            }
        });
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logEnter();

        if(redirectToStartUpIfNeeded()) {
            return;
        }
        
        Intent intent = getIntent();
        if(intent != null) {
            String param = intent.getStringExtra("SelectedMenu");
            if(param != null) {
                // Any other or missing SelectedMenu value leaves the screen without this content.
                if("oss".equals(param)) {
                    showOssLicenses(); // OSS License
                }
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back always closes the screen through returnToMenu and is consumed.
                returnToMenu();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
