package com.daldavan.vannyvabiola;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for
 * loading, expanding and saving playlists
 * in the background.
 * ————
 * Classe em IntentService para a carga, expansão
 * e gravação das listas de reprodução em segundo plano.
 */
public class Audioplayer_1614050618_37730f0f80_PlaylistManager extends IntentService {

    /**
     * Static reference to the most recent playlist loaded.
     * ————
     * Referência estática para a mais recente lista de reprodução
     * carregada.
     */
    private static Playlist playlist = null;

    /**
     * The current status of the playlist manager
     * service.  One of the enumerated values of the
     * {@code PlaylistStatus} enumeration.
     *
     * @see #readStatus(ContextWrapper)
     * ————
     * Status atual do serviço gerenciador de listas de reprodução.
     * Um dos valores enumerados da enumeração {@code PlaylistStatus}.
     *
     * @see #readStatus(ContextWrapper)
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag indicating whether the current playlist
     * operation has been cancelled but not
     * yet terminated.
     * ————
     * Sinalizador que indica se a operação atual
     * de lista de reprodução foi cancelada, mas não
     * foi encerrada.
     */
    private volatile boolean cancelled;

    /**
     * Instance of
     * {@link Playlist.PlaylistExpander}
     * performing the current expansion
     * operation.
     * ————
     * Instância da classe
     * {@link Playlist.PlaylistExpander}
     * que efetua a atual operação de
     * expansão.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Instance of
     * {@link Playlist.PlaylistLoader}
     * performing the current loading
     * or saving operation.
     * ————
     * Instância da classe
     * {@link Playlist.PlaylistLoader}
     * que efetua a atual operação
     * de carga ou de gravação.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Support library local broadcast manager.
     * ————
     * Gerenciador local de envios
     * da biblioteca de suporte.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Prefix to use with action and extras
     * for intents related to this class.
     * ————
     * Prefixo a usar com ações e campos adicionais
     * de intenções relacionadas a esta classe.
     */
    public static String getPrefix() {
        // Actions and broadcasts use this prefix followed by "action." or "broadcast.", but extra
        // keys use the shorter "com.daldavan.vannyvabiola.PlaylistManager.extra." prefix, so
        // getPrefix() + "extra.FILENAME" does not match the keys this service reads.
        return "com.daldavan.vannyvabiola.Audioplayer_1614050618_37730f0f80.PlaylistManager.";
    }

    /**
     * Creates an {@code Intent} with proper action and
     * extras in order to launch the
     * {@link Audioplayer_1614050618_37730f0f80_PlaylistManager} {@code IntentService}.
     *
     * @param context A context from which the service can be
     *                started.
     * @param filename The path to the file containing
     *                 the playlist to load.
     * @return An {@code Intent} with proper action and extras
     *         in order to launch the playlist loading
     *         operation.
     * ————
     * Cria uma {@code Intent} com a ação e os campos adicionais
     * necessários de forma a lançar o
     * {@link Audioplayer_1614050618_37730f0f80_PlaylistManager}
     * {@code IntentService}.
     *
     * @param context Contexto a partir do qual o serviço pode ser
     *                iniciado.
     * @param filename O caminho do arquivo contendo
     *                 a lista de reprodução a ser carregada.
     * @return Uma {@code Intent} com a ação e os campos adicionais
     *         necessários de forma a lançar a
     *         operação de carga da lista de reprodução.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The action string must equal the LOAD test in onHandleIntent, and the explicit component
        // sends the intent to this service.
        final Intent ret = new Intent(
                "com.daldavan.vannyvabiola.Audioplayer_1614050618_37730f0f80.PlaylistManager.action.LOAD",
                null,
                context,
                Audioplayer_1614050618_37730f0f80_PlaylistManager.class
        );
        ret.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check of the file.
        // ————
        // Uma idade máxima de 0 desativa a checagem de validade
        // do arquivo.
        ret.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return ret;
    }

    /**
     * Constructor.
     * ————
     * Construtor.
     */
    public Audioplayer_1614050618_37730f0f80_PlaylistManager() {
        super("Audioplayer_1614050618_37730f0f80_PlaylistManager");
    }

    /**
     * Loads a playlist instance from the file specified.
     *
     * @param filename Path to the file containing the playlist.
     * @param maxAge Maximum time elapsed since the file containing
     *               the playlist data was created that can be
     *               tolerated to use it. Use {@code 0} to disable
     *               the check.
     * @return The {@link Playlist} instance deserialized from the file,
     *         or {@code null} if it is older than the value indicated by
     *         {@code maxAge} or could not be loaded.
     * ————
     * Carrega uma instância de Playlist do arquivo especificado.
     *
     * @param filename Caminho do arquivo contendo a lista de reprodução.
     * @param maxAge Tempo máximo decorrido desde a criação
     *               do arquivo que contém os dados da lista de
     *               reprodução e que pode ser tolerado para
     *               a utilizar. Use {@code 0} para desativar
     *               a checagem.
     * @return A instância {@link Playlist Playlist}
     *         desserializada a partir do arquivo, ou {@code null}
     *         caso ocorra a condição do parâmetro {@code maxAge}
     *         ou a carga não seja possível.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // The loader is kept in the field before load() runs so that a CANCEL in onStartCommand,
        // or onDestroy, can mark it cancelled mid-load.
        if (null == (loader = new Playlist.PlaylistLoader())) {
            return null;
        }
        Playlist ret = null;
        try {
            // The time is taken before load() so the age is measured from when the request began,
            // not after a slow read.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A condicional if verifica se a carga foi cancelada ou falhou.
            if (loader.isCancelled() || loader.isFailed()) {
                // A failed load sets ERROR_LOADING; the caller then chooses between
                // CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            final long age = now - loader.timestamp;
            // A negative age means the file timestamp lies in the future, and it is treated as
            // stale too. For example, with maxAge 86,400,000 and a timestamp 25 hours back, age is
            // 90,000,000, so the status is STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // FRESH is set only for a file that passed the cancel, failure and age checks.
            ret = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (final FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // ret is still null if load() or getPlaylist() threw, so every failure path returns null.
        return ret;
    }

    /**
     * Reads the current status of the
     * playlist manager service from
     * the {@code SharedPreferences} instance,
     * under the {@code STATUS} key.
     *
     * @param context Context from which the shared
     *                preferences holding the status are read.
     * @return The stored status (if there is one) casted
     *         to the {@link PlaylistStatus} enumerated
     *         type or, if no status can be found in
     *         the shared preferences instance, the
     *         {@link PlaylistStatus#UNKNOWN} status.
     * ————
     * Lê o atual status do serviço gerenciador de listas de
     * reprodução a partir da instância {@code SharedPreferences},
     * sob a chave {@code STATUS}.
     *
     * @param context Contexto a partir do qual são lidas as
     *                preferências compartilhadas que mantêm o status.
     * @return o status armazenado (caso exista) convertido em um
     *         valor da enumeração {@link PlaylistStatus} ou, ainda,
     *         o status {@link PlaylistStatus#UNKNOWN} caso não seja
     *         encontrado nenhum status na instância de preferências
     *         compartilhadas.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // With no stored STATUS this returns UNKNOWN, the same value the status field starts with.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // This preferences name must stay identical to the one in saveStatus, or readers and the
        // writer use different files.
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.daldavan.vannyvabiola.Audioplayer_1614050618_37730f0f80.PlaylistManager",
                Context.MODE_PRIVATE
        );

        if (null != prefs && prefs.contains("STATUS")) {
            // Values are stored as enum names, so renaming a PlaylistStatus constant makes valueOf
            // throw IllegalArgumentException for a value stored before the rename.
            ret = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()
            ));
        }
        return ret;
    }

    /**
     * Sets by reference the current playlist
     * to the {@code Playlist} instance provided.
     *
     * @param instance The {@link Playlist} whose
     *                 reference becomes the current
     *                 playlist.
     * ————
     * Define pela referência a atual lista de reprodução com
     * a instância {@code Playlist} fornecida.
     *
     * @param instance A {@link Playlist} cuja referência irá se tornar
     *                 a atual lista de reprodução.
     */
    static void setCurrentPlaylist(final Playlist instance) {
        // This is a plain static assignment; the EXPAND handler reads the field once into a local
        // so one expansion sees a single instance.
        playlist = instance;
    }

    /**
     * Serializes the given playlist to
     * the target file identified by the
     * {@code filename} parameter.
     *
     * @param playlist Playlist to save.
     * @param filename Identifier of the file name
     *                 of the playlist being saved.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // An empty filename is rejected like a null one, and the status goes to ERROR_SAVING
        // without passing through SAVING.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader is stored in the field so a CANCEL can reach it; onDestroy leaves it alone
        // while the status is SAVING.
        if (null == (loader = new Playlist.PlaylistLoader(playlist))) {
            return;
        }

        try {
            loader.save(this, filename);
            // SAVED is persisted before the broadcast, so a receiver that calls readStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (final IOException ex) {
            ex.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Saves the specified status both in the
     * private {@code status} field as well as
     * in the {@code SharedPreferences} instance
     * of this service, under the {@code STATUS}
     * key.
     *
     * @param status One of the values from the
     *               {@link PlaylistStatus} enumerated
     *               type.
     * ————
     * Salva o status especificado tanto no campo particular
     * {@code status} quanto na instância {@code SharedPreferences}
     * deste serviço, sob a chave {@code STATUS}.
     *
     * @param status Um dos valores a partir da enumeração
     *               {@link PlaylistStatus}.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field feeds broadcastError and onDestroy in this instance; the persisted copy serves
        // readStatus callers that hold no reference to the service.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts the {@code PLAYLIST_SAVED}
     * local broadcast intent.
     *
     * @param filename Path to the file where the playlist
     *                 was saved to.
     * ————
     * Transmite a intenção local de broadcast
     * {@code PLAYLIST_SAVED}.
     *
     * @param filename Caminho para o qual a lista de reprodução
     *                 foi salva.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.daldavan.vannyvabiola.Audioplayer_1614050618_37730f0f80.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the playlist status in the
     * {@code SharedPreferences} instance
     * of this service under the given key.
     *
     * @param key name of preferences key to save
     *            to.
     * @param value Enumerated value defining the
     *              state of the playlist.
     * ————
     * Salva o status da lista de reprodução na instância
     * {@code SharedPreferences} deste serviço sob a chave
     * indicada.
     *
     * @param key Nome da chave das preferências para a qual salvar.
     * @param value Valor enumerado que define o estado da lista
     *              de reprodução.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences preferences;
        if (null != (preferences = getSharedPreferences("com.daldavan.vannyvabiola.Audioplayer_1614050618_37730f0f80.PlaylistManager", Context.MODE_PRIVATE))) {
            final SharedPreferences.Editor editor;
            if (null != (editor = preferences.edit())) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus issued after setStatus returns
                // sees the new value; here it only runs on the onHandleIntent worker path.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the {@code ERROR}
     * local broadcast intent.
     *
     * @param filename Path to the file of the playlist
     *                 involved, if any.
     * @param playlistId Identifier of the {@link Playlist}
     *                   instance involved, if any.
     * ————
     * Transmite a intenção local de broadcast
     * {@code ERROR}.
     *
     * @param filename Caminho para o arquivo da
     *                 lista de reprodução envolvida, se houver.
     * @param playlistId Identificador da instância
     *                   {@link Playlist} envolvida, se houver.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.daldavan.vannyvabiola.Audioplayer_1614050618_37730f0f80.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so each caller sets the failure status before calling this
        // method.
        intent.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.STATUS", status.name());
        // A null filename or id leaves the extra out rather than putting a null value.
        if (null != filename) {
            intent.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            intent.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Getter for the current playlist instance.
     *
     * @return A static reference to the most recently
     *         expanded / loaded playlist.
     * ————
     * Retorna a instância da atual lista de reprodução.
     *
     * @return Uma referência estática para a mais recente
     *         lista de reprodução expandida / carregada.
     */
    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    /**
     * Returns whether the service is currently
     * expanding the playlist.
     *
     * @param context Wrapper from which the status
     *                of the service is to be read.
     * ————
     * Checa se o serviço está atualmente expandindo a lista
     * de reprodução.
     *
     * @param context Wrapper pelo qual o status
     *                do serviço é lido.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the service is currently
     * expanding or loading the content of
     * the playlist.
     *
     * @param context Context properly wrapped to
     *                read the service status.
     * ————
     * Checa se o serviço está atualmente expandindo ou
     * carregando o conteúdo da lista de reprodução.
     *
     * @param context A classe Context apropriadamente
     *                encapsulada para ler o status do serviço.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING
        );
    }

    /**
     * Checks whether the service is currently
     * expanding or saving the content of
     * the playlist.
     *
     * @param context Context properly wrapped to
     *                read the service status.
     * ————
     * Checa se o serviço está atualmente expandindo
     * ou salvando o conteúdo da lista de reprodução.
     *
     * @param context A classe Context apropriadamente
     *                encapsulada para ler o status do serviço.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING
        );
    }

    /**
     * Called by the system when the service is first created.
     * Do not call this method directly.
     * ————
     * Chamado pelo sistema quando o serviço é criado pela
     * primeira vez. Não chame esse método diretamente.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used
     * and is being removed.  The service should clean up any resources it
     * holds (threads, registered receivers, etc) at this point.  Upon return,
     * there will be no more calls in to this Service object and it is
     * effectively dead.  Do not call this method directly.
     * ————
     * Chamado pelo sistema para notificar que o serviço não está mais
     * sendo usado e sendo removido. O serviço deve apagar todos
     * os recursos que ele contenha (threads, recebedores registrados, etc.)
     * nesta etapa.  Em seguida, não haverá mais nenhuma chamada para este
     * objeto de serviço e ele será efetivamente inativo.  Não chame
     * este método diretamente.
     */
    @Override
    public void onDestroy() {
        // A save in progress is never marked cancelled when the service is destroyed; loads and
        // expansions are.
        if (PlaylistStatus.SAVING != status && null != loader) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * {@code IntentService} callback
     * for handling asynchronous request
     * in a serialized manner, one at a
     * time, from a worker thread.
     *
     * @param intent The {@link Intent} describing
     *               the work to be done.
     * ————
     * Callback do {@code IntentService}
     * para manipular uma solicitação
     * assíncrona de forma serializada, uma
     * de cada vez, a partir de uma thread
     * operária.
     *
     * @param intent A {@link Intent} descrevendo o trabalho a ser feito.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            // Loads a playlist from a file.
            // ————
            // Carrega uma lista de reprodução de um arquivo.
            if ("com.daldavan.vannyvabiola.Audioplayer_1614050618_37730f0f80.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true
                // while the request is handled, including on the early error exit.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.FILENAME");
                // Files older than maxAge are deemed stale; the
                // default is one day.
                // ————
                // Arquivos mais antigos que maxAge são considerados
                // vencidos; o padrão é um dia.
                final long DAY_MILLISECS = 24 * 60 * 60 * 1000;
                // createLoadIntent always sends 0, so the one-day default of 86,400,000 ms applies
                // only to intents built without this extra.
                final long maxAge = intent.getLongExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.MAX_AGE_MILLISECS", DAY_MILLISECS);

                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist ret = loadPlaylist(filename, maxAge);
                // Cancellation is checked after load returns and takes precedence even over a
                // successfully loaded playlist, which is then not published.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (ret != null) {
                    final Intent intent2 = new Intent();
                    intent2.setAction("com.daldavan.vannyvabiola.Audioplayer_1614050618_37730f0f80.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static reference is replaced before the broadcast, so receivers that
                    // call getCurrentPlaylist get this playlist.
                    playlist = ret;
                    // Registra a lista de reprodução no serviço de áudio.
                    AudioService.setPlaylist(ret);
                    intent2.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.FILENAME", filename);
                    intent2.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.PLAYLIST_ID", ret.id);
                    broadcastManager.sendBroadcast(intent2);
                } else {
                    final Intent intent2 = new Intent();
                    intent2.setAction("com.daldavan.vannyvabiola.Audioplayer_1614050618_37730f0f80.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intent2.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.STATUS", status.name());
                    intent2.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent2);
                }
            }   // Expands the current playlist with the given
                // track resources.
                // ————
                // Expande a atual lista de reprodução com os
                // recursos de faixas indicados.
            else if ("com.daldavan.vannyvabiola.Audioplayer_1614050618_37730f0f80.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once so the whole expansion works on one instance even
                // if setCurrentPlaylist runs meanwhile.
                final Playlist current = playlist;
                if (null == current) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured up front, so error broadcasts name the playlist that was
                // being expanded.
                final String playlistId = current.id;
                final Resources resources;
                // All four resource ids must be supplied, because a missing extra yields 0 and
                // getStringArray(0) throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; with the flag set, savePlaylist then reports
                // ERROR_SAVING.
                final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist ret = null;

                // A CANCEL that arrived before this point skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (null != current && null != (resources = getResources()) &&
                        null != (expander = new Playlist.PlaylistExpander(
                                current.id,
                                current.title))) {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // The expander is held in the field so onStartCommand can cancel it while
                    // expand() runs; the local keeps this request on one instance.
                    final Playlist.PlaylistExpander pe = expander;
                    // Copies the playlist properties to the expander.
                    // ————
                    // Copia as propriedades da lista de reprodução
                    // para o expansor.
                    pe.description = current.description;
                    pe.coverImage = current.coverImage;
                    pe.author = current.author;
                    pe.language = current.language;
                    ret = pe.expand(files, titles, descriptions, trackTypes)
                            .toPlaylist();
                }
                // The expander may have been cancelled from
                // onStartCommand while it was running.
                // ————
                // O expansor pode ter sido cancelado a partir
                // de onStartCommand durante a sua execução.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (null != ret) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded ret before the static reference switches
                    // to it.
                    AudioService.onPlaylistExpanded(ret);
                    if (null != ret) {
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.daldavan.vannyvabiola.Audioplayer_1614050618_37730f0f80.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        playlist = ret;
                        intent2.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.PLAYLIST_ID", ret.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    // Saving runs after PLAYLIST_EXPANDED is sent, so the status moves EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(ret, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }   // Serializes the current playlist to the
                // target file.
                // ————
                // Salva a atual lista de reprodução no
                // arquivo de destino.
            else if ("com.daldavan.vannyvabiola.Audioplayer_1614050618_37730f0f80.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whichever playlist is current when the request is handled, which may
                // come from an earlier LOAD or EXPAND.
                final Playlist ret = playlist;
                final String filename = intent.getStringExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.FILENAME");
                savePlaylist(ret, filename);
            }   // Request to cancel whatever loading / expanding /
                // saving operation is pending or running.
            else if ("com.daldavan.vannyvabiola.Audioplayer_1614050618_37730f0f80.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * This service is first called by the system whenever
     * a client calls {@code startService(Intent)} with a
     * new {@link Intent Intent}.  This callback gives
     * the service an opportunity to determine whether
     * the request should first be enqueued or cancelled.
     * Do not call this method directly.
     *
     * @return See the {@code START_} constants.
     * ————
     * Chamado primeiramente pelo sistema sempre que
     * um cliente chamar {@code startService(Intent)}
     * com uma nova {@link Intent Intent}. Este callback
     * dá ao serviço a oportunidade de determinar se
     * a solicitação deve primeiro ser enfileirada
     * ou mesmo cancelada.
     *
     * @return Veja as constantes que iniciam com {@code START_}.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as soon as startService is called, while
        // onHandleIntent requests wait their turn on one worker, so CANCEL acts here without
        // queueing behind the running request.
        if (null != intent) {
            // The following statements cover asynchronous situations when
            // IntentServices are only started but onHandleIntent is not
            // run when the cancellation request is issued.
            // ————
            // As seguintes declarações conferem situações assíncronas
            // em que os Intent Services são só iniciados, porém onHandleIntent
            // não é executado quando a requisição de cancelamento é emitida.
            if ("com.daldavan.vannyvabiola.Audioplayer_1614050618_37730f0f80.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // The flag is volatile so the worker thread sees it, and it is never cleared
                // within this instance.
                cancelled = true;

                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (null != expander) {
                    expander.cancel();
                }

                // Stopping here also makes onDestroy cancel any pending or running expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and the CANCEL branch in onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
