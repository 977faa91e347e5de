/*
 * Shows one document's name and content for editing, fetched from the document backend using the
 * id passed in the launching intent. onCreate attaches the change watcher before loadData fills
 * the fields. As a result, the card colour shows whether the editor matches the content field,
 * which holds the last loaded or saved text. saveName, saveContent and delete each post a command
 * with the user and id from a worker thread, then apply the reply on the UI thread. Renames and
 * deletion are reported back to the caller through setResult, and loadLink writes a link built
 * from the user and id into the link view.
 */
package com.BrariLin.api;

import static com.BrariLin.assist.Module.dialog;
import static com.BrariLin.assist.Module.endInput;
import static com.BrariLin.assist.Module.http;
import static com.BrariLin.assist.Module.loadingEnd;
import static com.BrariLin.assist.Module.loadingStart;
import static com.BrariLin.assist.Module.requestErrorView;
import static com.BrariLin.assist.Module.ta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiDocumentQuery extends AppCompatActivity {
    /**
     * name and content hold the values last loaded from or saved to the server, and both the save
     * methods and the text watcher compare against them; id_2 is the document id taken from the
     * intent.
     */
    private String id_2,content,name;
    private EditText editText;
    private CardView cardView;
    private Activity instance;
    /**
     * All three requests go to this one endpoint and differ only in their command field.
     */
    private final String URL = My.url + "main/backend/document/Admin.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_document_query);
        instance = this;
        // Must be present and made only of digits, because loadLink indexes by each character and
        // every request sends it.
        id_2 = getIntent().getStringExtra("id");

        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        editText = findViewById(R.id.contentEdit);
        cardView = findViewById(R.id.card);

        // The watcher is attached before loadData, so the setText that shows the loaded content
        // also passes through it.
        updateText();
        loadData();
        loadLink();
    }

    private void loadLink(){
        // Each character is parsed as a digit and used as an index into vocabulary, so "12"
        // becomes "wf"; any non-digit character makes Integer.parseInt throw NumberFormatException
        // during onCreate.
        String[] vocabulary = {"o","w","f","g","b","j","z","x","p","a"};
        StringBuilder userEncrypt = new StringBuilder();
        for (int i = 0; i < My.user.length(); i++) {
            userEncrypt.append(vocabulary[Integer.parseInt(String.valueOf(My.user.charAt(i)))]);
        }
        StringBuilder idEncrypt = new StringBuilder();
        for (int i = 0; i < id_2.length(); i++) {
            idEncrypt.append(vocabulary[Integer.parseInt(String.valueOf(id_2.charAt(i)))]);
        }

        // The two encoded parts are joined by "m", which is not in vocabulary, so the point where
        // one part ends and the other begins stays recognisable.
        String link = My.useUrl + "main/backend/document/Passage.php?" + userEncrypt + "m" + idEncrypt;
        TextView linkTextView = findViewById(R.id.link);
        linkTextView.setText(link);
    }

    private void updateText(){
        // 内容发生变化时改变背景色
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Until loadData has stored content it is null and equals returns false, so any
                // text gets light_blue; lightBlue marks text identical to the saved baseline.
                if (editText.getText().toString().equals(content)) {
                    cardView.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.lightBlue));
                } else {
                    cardView.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.light_blue));
                }
            }
            public void afterTextChanged(Editable s) {}
        });
    }

    // 请求数据
    private void loadData(){
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        loadSpace.setVisibility(View.VISIBLE);
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","document_query")
                            .add("id",id_2)
                            .build();

                    String response = http(URL,requestBody);
                    JSONObject jsonObject = new JSONObject(response);

                    int code = jsonObject.getInt("code");

                    if(code == 1){
                      // The data field arrives as a string that holds JSON, so it is parsed a
                      // second time.
                      JSONObject data = new JSONObject(jsonObject.getString("data"));

                      name = data.getString("name");
                      // content is assigned on the worker thread before the UI update is posted.
                      // By the time setText fires the watcher, the text already equals content and
                      // the card turns lightBlue.
                      content = data.getString("content");

                      runOnUiThread(()->{
                          EditText nameEdit = findViewById(R.id.nameEdit);
                          nameEdit.setText(name);
                          editText.setText(content);
                      });
                    }else{
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> ta(instance,msg));
                    }
                } catch (IOException e) {
                    // A network failure offers a retry that reruns loadData, while a parse error
                    // gets a callback that does nothing.
                    runOnUiThread(() -> requestErrorView(findViewById(R.id.contentSpace),()-> loadData()));
                } catch (JSONException e) {
                    runOnUiThread(() -> requestErrorView(findViewById(R.id.contentSpace),()->{},false,getResources().getString(R.string.json_error)));
                }
                // Runs after success and after either caught failure, so the loading overlay is
                // hidden in every one of those cases.
                runOnUiThread(()-> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    // 保存文档名称
    public void saveName(View v){
       String newName = ((EditText)findViewById(R.id.nameEdit)).getText().toString();
       // Empty and unchanged names send no request; name saves show no progress indicator, unlike
       // content saves.
       if(!newName.equals("") && !newName.equals(name))
           saveData("name",newName);
    }

    // 保存文档内容
    public void saveContent(View v){
        String newContent = editText.getText().toString();
        if(!newContent.equals(content)){
                // The indicator started here is stopped by endSaving on every outcome of saveData
                // for the content key.
                loadingStart(findViewById(R.id.loading),findViewById(R.id.saveText),1);
                saveData("content",newContent);
        }
    }

    /**
     * key selects which field the server updates. On code 1 the matching baseline field takes the
     * new value, so later comparisons treat it as saved.
     */
    private void saveData(String key,String value){
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","document_set")
                            .add("key",key)
                            .add("value",value)
                            .add("id",id_2)
                            .build();

                    String response = http(URL,requestBody);
                    JSONObject jsonObject = new JSONObject(response);

                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    runOnUiThread(()->{
                        ta(instance,msg);
                        if(code == 1){
                            if(key.equals("name")){
                                name = value;
                                Intent intent = new Intent();
                                intent.putExtra("setName",true);
                                intent.putExtra("name",value);
                                // The result intent carries setName true plus the new name, and
                                // RESULT_OK remains set when the screen later closes by any route.
                                setResult(RESULT_OK,intent);
                            }else if(key.equals("content")){
                                content = value;
                                // The text itself did not change, so the watcher will not fire;
                                // the colour has to be reset to lightBlue here.
                                cardView.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.lightBlue));
                            }
                        }
                        // Runs for content whatever the code was, so the indicator also stops
                        // after a rejected save.
                        if(key.equals("content")) endSaving();
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> ta(instance,"请检查网络连接"));
                    // endSaving posts its own work to the UI thread, so it can be called directly
                    // from this worker thread.
                    if(key.equals("content")) endSaving();
                } catch (JSONException e) {
                    runOnUiThread(() -> ta(instance,"请求数据加载失败"));
                    if(key.equals("content")) endSaving();
                }
            }
        }.start();
    }

    private void endSaving(){
        runOnUiThread(() -> {
            GifImageView loading = findViewById(R.id.loading);
            TextView view = findViewById(R.id.saveText);
            loadingEnd(loading,view);
        });
    }

    //删除文档
    public void delete(View v){
       // The request is only sent after the user confirms the dialog.
       dialog(this,"是否确定要删除该文档？",()->{
           new Thread(){
               @Override
               public void run() {
                   try {
                       RequestBody requestBody = new HttpBody()
                               .add("user",My.user)
                               .add("command","document_delete")
                               .add("id",id_2)
                               .build();

                       String response = http(URL,requestBody);
                       JSONObject jsonObject = new JSONObject(response);

                       int code = jsonObject.getInt("code");
                       String msg = jsonObject.getString("msg");
                       runOnUiThread(() ->{
                           ta(instance,msg);
                           if(code == 1){
                               Intent intent = new Intent();
                               intent.putExtra("delete",true);
                               // The delete flag in the result lets the launching activity tell
                               // that the document was removed.
                               setResult(RESULT_OK,intent);
                               finish();
                               endInput(editText);
                           }
                       });
                   } catch (IOException e) {
                       runOnUiThread(() -> ta(instance,"请检查网络连接"));
                   } catch (JSONException e) {
                       runOnUiThread(() -> ta(instance,"请求数据加载失败"));
                   }
               }
           }.start();
       },"删除");
    }

    /**
     * Closes without adding a result; any result already set by a successful rename is kept.
     */
    public void end(View v){
        finish();
    }
}
