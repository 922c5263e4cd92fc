package br.com.norrivel.divalentini.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.dao.UsuarioDAO;
import br.com.norrivel.divalentini.helper.Keys;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Objects;

/**
 * Splash screen kept for SPLASH_DISPLAY_LENGTH ms, then it opens the main tabs or the login screen
 * depending on the values stored in the preferences.
 */
public class ActivitySplashScreen extends AppCompatActivity {

    // Duracao da tela em milissegundos
    private final int SPLASH_DISPLAY_LENGTH = 1000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Zerar cor das barras do sistema operacional
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // These flags hide both the status bar and the navigation bar for the splash. The first
        // user touch brings the navigation bar back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Iniciar e executar o motor da tela de apresentacao e transicao
        new Handler().postDelayed(new Runnable(){
            // Runs on the main thread after the delay. Only a matching required key plus both the
            // logged in and filled in flags set to true lead to the main tabs. A missing value
            // takes the defaults, which leads to login.
            @Override
            public void run() {

                // Ler informação do SharedPreferences
                SharedPreferences preferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);

                // Verifica se deve acessar a aplicacao direto para a tela principal ou deve passar a pelo login
                if (Objects.equals(preferences.getString(Keys.LOGIN.INSTANCE.getCHAVE_OBRIGATORIA(), ""), Keys.LOGIN.INSTANCE.getCHAVE_OBRIGATORIA_VALOR())
                        && preferences.getBoolean(Keys.LOGIN.INSTANCE.getUSUARIO_LOGADO(), false)
                        && preferences.getBoolean(Keys.LOGIN.INSTANCE.getUSUARIO_PREENCHIDO(), false)) {

                    // Abre a tela principal
                    new Thread() {
                        // The profile lookup runs off the main thread. The screen switch waits
                        // until getPerfil returns and then goes back to the UI thread.
                        @Override
                        public void run() {
                            super.run();

                            // Consultar o perfil do usuario
                            UsuarioDAO.getPerfil(ActivitySplashScreen.this.getApplicationContext());

                            ActivitySplashScreen.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Cria a Intent que ira chamar a Activity que colocarah o conteudo a ser apresentado na tela
                                    Intent mainIntent = new Intent(ActivitySplashScreen.this, ActivityTabMain.class);

                                    // Inicia a tela principal
                                    ActivitySplashScreen.this.startActivity(mainIntent);

                                    // Mata esta Activity
                                    ActivitySplashScreen.this.finish();

                                }
                            });

                        }
                    }.start();


                }else {

                    // Abre a tela de login
                    Intent loginIntent = new Intent(ActivitySplashScreen.this, ActivityLogin.class);
                    ActivitySplashScreen.this.startActivity(loginIntent);
                    // Finishing removes the splash from the back stack, so Back on login does not
                    // return here.
                    ActivitySplashScreen.this.finish();
                }
            }
        }, SPLASH_DISPLAY_LENGTH);


        // Iniciar o Firebase
        try {
            // This runs in onCreate before the delayed task can start, because that task is posted
            // to this same main thread. Firebase is therefore set up before navigation.
            FirebaseApp.initializeApp(this);

            // Habilitar o servico
            if(FirebaseMessaging.getInstance() != null){
                // Auto init is turned on only when it is off. Any failure is only printed and the
                // splash carries on.
                if (!FirebaseMessaging.getInstance().isAutoInitEnabled()){
                    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                }
            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
