/*
 * Drives a main-menu widget with a startup dialog chain for terms acceptance, reward offers,
 * update checks and a gift-by-SMS flow. update() runs a small phase machine. Once the widget is
 * active, it shows any dialog queued by the constructor and later performs the chosen menu action;
 * key and pointer input only move the selection while no dialog is shown or queued. Dialog choices
 * arrive in onDialogResult, while onFocus, onData and onCommand handle later outcomes and branch
 * on the shared mode field to know which flow they belong to. Each handler ends by pushing the
 * next dialog to the screen, or null to clear it, unless the result is the GameScreen.emptyMenu
 * marker, which leaves the screen untouched.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Subclasses draw the items and supply play() plus the two hit-testing methods; the item indexes
 * they return are positions in menuCodes.
 */
public abstract class DragonDefenseScreen extends Widget {

    /**
     * Application object taken from the screen; holds the startup flags, reward data, permission
     * checks and the SMS and HTTP helpers used throughout.
     */
    private final GameApp state;

    /**
     * Action code per visible item, indexed by selected: 0 starts play, 1 opens the extra menu, 2
     * the gift flow, 3 the catalogue, 4 the quit confirmation.
     */
    private int[] menuCodes;

    /**
     * Index of the highlighted item in menuCodes, or -1 when nothing is highlighted; with pointer
     * input it starts at -1 and returns to it after each activation.
     */
    protected int selected;

    /**
     * Index captured when an item is activated, read later by update() in phase 6 to decide which
     * dispatch to make.
     */
    private int pendingAction;

    /**
     * Selection change requested by the keys, held here until update() applies it; -1 means none
     * is pending.
     */
    private int nextSelected = -1;

    /**
     * Which flow the callbacks serve: 1 terms at startup, 2 terms from the menu, 3 reward offer at
     * startup, 4 reward from the menu, 5 update check at startup, 6 update check from the menu, 7
     * gift; 0 means no flow.
     */
    private int mode;

    /**
     * Dialog the screen is showing for this widget; onDialogResult reads its type and selection,
     * so it must be non-null when a result arrives.
     */
    public Dialog currentDialog;

    /**
     * Dialog chosen in the constructor, held until update() reaches phase 2 with the widget active
     * and moves it into currentDialog.
     */
    private Dialog pendingDialog;

    /**
     * State of the update() machine; onKey only acts in phase 2, onPointer in phases 2 and 3, and
     * phase 6 performs the pending action.
     */
    private int phase;

    /**
     * localTime recorded on entering a waiting phase; the phase advances once localTime reaches
     * it.
     */
    private long startTime;

    /**
     * Terms text cached after the first successful download, so later views skip the request.
     */
    private String terms;

    /**
     * Parallel with buttonIds for the startup dialog: onDialogResult maps the chosen button index
     * through buttonIds, so a lone 'OK' maps to id 3, which is handled like accept (id 0).
     */
    private String[] buttonLabels;

    private int[] buttonIds;

    /**
     * Parallel arrays rebuilt by every buildMenu call; the menu branch of onDialogResult reads
     * menuIds at the chosen index.
     */
    private String[] menuLabels;

    private int[] menuIds;

    /**
     * Fields from the update-check response, filled by onData and reused by the download offers
     * and the manual-SMS fallback.
     */
    private String updateUrl;

    private String smsNumber;

    private String smsText;

    /**
     * Last number typed for the gift; it starts empty so the first text box is blank, and it is
     * put back in the box after an invalid entry so the user can correct it.
     */
    private String phoneNumber = "";

    /**
     * Sets up the selection and phase, then queues at most one dialog. That is the terms dialog if
     * state.dialogShown was still unset and the terms are not accepted; otherwise it is whatever
     * createStartDialog picks, which may be nothing.
     */
    public DragonDefenseScreen(GameScreen app, int[] menuCodes) {
        super(app, 320, 240);
        // screen is set by the superclass constructor, so this must follow super.
        this.state = this.screen.app;
        this.menuCodes = menuCodes;
        // With a pointer, nothing is highlighted until touched; with keys only, the first item
        // starts highlighted.
        this.selected = app.hasPointerEvents() ? -1 : 0;
        this.phase = 0;
        // terms agreement
        if (!state.dialogShown) {
            // Set before the acceptance check, so later instances skip the terms dialog even when
            // the terms were already accepted.
            state.dialogShown = true;
            if (!state.accepted) {
                // Both button sets share the id scheme read in onDialogResult: 0 accept, 1 read
                // terms, 2 exit, 3 plain OK.
                if (state.simpleTerms) {
                    buttonLabels = new String[] { "OK" };
                    buttonIds = new int[] { 3 };
                } else {
                    buttonLabels = new String[] { "Akceptuję", "Regulamin", "Wyjście" };
                    buttonIds = new int[] { 0, 1, 2 };
                }
                // buildDialog(1) reads buttonLabels, so the labels must be assigned first.
                pendingDialog = buildDialog(1);
                mode = 1;
            }
        }
        // Runs both when the terms step was skipped and when the terms were already accepted; only
        // a queued terms dialog stops it.
        if (pendingDialog == null) {
            pendingDialog = createStartDialog();
        }
    }

    /**
     * Chooses the dialog that follows the terms. It returns a reward offer when state.hasReward()
     * (mode 3), otherwise an update-check prompt once state.deadline is not after the current time
     * (mode 5), otherwise null. The mode set here later routes results back through continueFlow
     * or returnToMenu.
     */
    private Dialog createStartDialog() {
        if (state.hasReward()) {
            mode = 3;
            return buildDialog(6);
        }
        if (state.deadline <= GameApp.currentTime()) {
            mode = 5;
            return buildDialog(7);
        }
        return null;
    }

    /**
     * Runs the action of the highlighted item. Callers make sure selected is not -1, because
     * menuCodes is indexed with it. Code 0 and a confirmed quit both defer to update() phase 6,
     * which reads pendingAction; the other codes show a dialog or switch state at once.
     */
    private void activateSelected() {
        pendingAction = selected;
        switch (menuCodes[selected]) {
            case 0: {
                // update() picks phase 6 up on its next call and dispatches play.
                phase = 6;
                break;
            }
            case 1: {
                // The menu opens on 'Serwisy' (id 0) when services exist, otherwise on 'Prezent'
                // (id 1).
                currentDialog = buildMenu(state.hasServices() ? 0 : 1);
                screen.setMenuAndWait(currentDialog);
                break;
            }
            case 2: {
                mode = 7;
                currentDialog = buildDialog(14);
                screen.setMenuAndWait(currentDialog);
                break;
            }
            case 3: {
                openCatalogue();
                break;
            }
            case 4: {
                // Button index 1 ('Tak') confirms; onDialogResult case 5 then sets phase 6 and
                // update() dispatches for code 4.
                currentDialog = Dialog.create(screen, 5, "Zamknąć aplikację?", new String[] { "Nie!",
                        "Tak" });
                screen.setMenuAndWait(currentDialog);
                break;
            }
        }
        // Pointer input has no resting highlight, so the selection is cleared after each
        // activation.
        if (screen.hasPointerEvents()) {
            selected = -1;
        }
    }

    /**
     * Starts the game itself; called from acceptRefresh when the token dispatched by update() in
     * phase 6 is refreshed.
     */
    public abstract void play();

    @Override
    public final boolean acceptRefresh(Object token) {
        if (!super.acceptRefresh(token)) {
            super.acceptRefresh(token);
            // Compared by identity, so only the private playToken passed to state.dispatch(17,
            // ...) triggers play().
            if (token == playToken) {
                play();
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the OK or cancel command of the gift phone-number text box; only mode 7 reacts. The
     * tail matches onFocus and onData: emptyMenu leaves the display alone, a new dialog is shown,
     * and null still goes to the screen when a dialog was showing, so that dialog gets cleared.
     */
    public final void onCommand(Command cmd) {
        boolean hadDialog = (currentDialog != null);
        switch (mode) {
            case 7: {
                // Leaves the text box before deciding what to show next.
                screen.showScreen();
                if (cmd == screen.okCommand) {
                    phoneNumber = screen.textBox.getString().trim();
                    if (GameApp.isValidPhone(phoneNumber)) {
                        // A valid entry without a leading '+' gets '+48' prepended, so a
                        // nine-digit entry becomes '+48' followed by those nine digits.
                        if (phoneNumber.charAt(0) != '+') {
                            phoneNumber = "+48" + phoneNumber;
                        }
                        // The friend's number travels inside the SMS body, ahead of the order text
                        // and state.sessionId; the emptyMenu marker below leaves the screen to the
                        // send step.
                        state.sendSms(
                                "Wysyłam prezent...",
                                (730838369 - GameApp.baseTime) / GameApp.timeUnit
                                        + "",
                                phoneNumber + ":J2MEORDER#SMOKI#SMOKI" + state.sessionId,
                                "Nie udało się, spróbować jeszcze raz?");
                        currentDialog = GameScreen.emptyMenu;
                    } else {
                        // Dialog 15 has only an OK button; onDialogResult then reopens the text
                        // box with the rejected number still in it.
                        currentDialog = Dialog
                                .create(
                                        screen,
                                        15,
                                        "Podaj poprawny, 9-cio cyfrowy, numer telefonu (ewentualnie poprzedzony +48)",
                                        Dialog.BUTTON_OK);
                    }
                } else {
                    // Cancel ends the gift flow and shows nothing.
                    mode = 0;
                    currentDialog = GameScreen.emptyMenu;
                }
                break;
            }
        }
        // emptyMenu is only a marker and is never kept as the current dialog.
        if (currentDialog == GameScreen.emptyMenu) {
            currentDialog = null;
        } else if (currentDialog != null || hadDialog) {
            screen.setMenuAndWait(currentDialog);
        }
    }

    public void openCatalogue() {
        state.enterState(4);
    }

    /**
     * Builds the dialog for a type id, which onDialogResult later switches on. Type 1 needs
     * buttonLabels and type 2 needs terms to be set first; unknown types return null, which
     * callers treat as nothing to show.
     */
    private Dialog buildDialog(int type) {
        switch (type) {
            // Intro and terms-acceptance dialog; its closing paragraph follows state.simpleTerms,
            // in step with the button set chosen in the constructor.
            case 1: {
                return Dialog
                        .create(
                                screen,
                                type,
                                "Bardzo daleko, nawet nie za siedmioma lasami, ale co najmniej za czternastoma," +
                                        " za siedemdziesięcioma górami i trzystu dwudziestu pięcioma morzami jest sobie magiczna" +
                                        " kraina, gdzie występuje największe na świecie na kilometr zagęszczenie smoczyc oraz" +
                                        "... potworów je napastujących. Ta kraina to oczywiście Niemcy. W ramach zacieśniania" +
                                        " współpracy polsko-niemieckiej oferujesz swoją pomoc w przeciwdziałaniu molestowaniu" +
                                        " najmłodszych smocząt. Tak młodych, że jeszcze nie wyklutych. No właśnie, w tym miejscu" +
                                        " dotykamy sedna - czyli JAJ. Smoczyce oddają Ci w opiekę swoje gniazda pełne jajek, Ty" +
                                        " masz opracować strategię ich ochrony. Do dyspozycji jest całkiem sporo gadżetów, specjalne" +
                                        " moce magiczne, mana, złoto, etc., no i oczywiście są same smoki, które chętnie przylatują" +
                                        " bronić swej macierzy. No może nie do końca chętnie. Właściwie to przylatują tylko dlatego," +
                                        " że oferujesz im do żarcia świeżą koninę, którą oczywiście zdobywasz w każdym mięsnym" +
                                        " kupując wołowinę. Potwory przychodzą partiami i są różne, jak to w bajkach bywa." +
                                        " No to co? Do roboty! \n" +
                                        "\n" +
                                        "A teraz kilka słów na poważnie. Dragon Defence to wyjątkowa gra w swoim gatunku." +
                                        " Żadna inna rozgrywka nie przyniesie Ci tyle radości. Możliwości rozgrywki są wprost" +
                                        " nieograniczone. Na każdej planszy spotka Cię niespodzianka, każdą planszę możesz ukończyć" +
                                        " korzystając z różnej taktyki. Czy zdecydujesz się na kolekcjonowanie magicznych przedmiotów" +
                                        ", czy na rozwijanie magicznym mocy? Czy będziesz zbierać złoto, czy skupisz się na walce?" +
                                        " Decyzja należy do Ciebie, pełna wolność! Czekają Cię długie godziny rozrywki z groźnymi potworami" +
                                        " i Twoimi wiernymi smokami. Nie pozwól by magiczna kraina zatraciła swój charakter. Czekamy na Ciebie" +
                                        " z wielką nadzieją!\n" +
                                        "\n" +
                                        "Nawigacja: Aplikacja wykorzystuje ekran dotykowy. Suwaj palcem po ekranie by przewijać" +
                                        " długie teksty, odsłaniać niewidoczne obszary. Dotykaj przycisków by wykonywać akcje (tzw." +
                                        " pacnięcie).\n" +
                                        "\n" +
                                        "Aplikacja umożliwia bezpłatną grę!\n" +
                                        "\n" +
                                        "Dodatkowe i nieobowiązkowe opcje są płatne.\n" +
                                        "Koszt wysłania wiadomości na skrócony numer specjalny to: na numer 8064 - 0,00zł" +
                                        ", na numer 2800 - jak za zwykły SMS, na numer 7228 - 2,46zł, na numer 7428 - 4,92zł" +
                                        ", na numer 7928 - 11,07zł.\n" +
                                        "\n" +
                                        "Dodatkowe płatne opcje\n" +
                                        "Zamawienie gier dla znajomych oraz dla siebie - 8064. nabycie przedmiotu (1 sztuka) gdy brakuje złota;" +
                                        " - 7228. nabycie przedmiotu (5 sztuk) gdy brakuje złota; - 7428. odblokowanie jednej niedostępnej misji;" +
                                        " odblokowanie pola dla smoków; nabycie przedmiotu (10 sztuk) gdy brakuje złota; nabycie mocy gdy brakuje złota;" +
                                        " nabycie umiejętności gdy brakuje złota; dodanie jednej kieszeni; użycie przedmiotu/mocy gdy jej nie ma w kieszeni;" +
                                        " użycie przedmiotu gdy skończyły się jego zapasy; użycie mocy gdy brakuje many; użycie mocy gdy gracz jej nie posiada;" +
                                        " postawnienie smoka gdy gracz go nie posiada; użycie przedmiotu/mocy gdy czas odnowienia nie minął;" +
                                        " postawienie smoka gdy brakuje mięsa; dodatkowe jajo gdy wszystkie zostały skradzione;" +
                                        " odblokowanie przejścia do skarbca podczas bitwy (dla jednej planszy); cofnięcie jaja do gniazda;" +
                                        " dodanie żyć po utracie wszystkich; ratunek po przegranej planszy;" +
                                        " przyznanie bonusów za planszę, która była ukończona wcześniej;" +
                                        " uzyskanie pięciu gwiazdek za planszę gdy brakuje gwiazdek do następnego etapu; ulepszenie smoka gdy brakuje mięsa;" +
                                        " dodanie jednego jaja do gniazda; podjęcie złota z depozytu; dodanie 500 sztuk złota; dodanie 150 sztuk mięsa;" +
                                        " uzupełnienie many; odzyskanie skradzionych jaj; ratunek przed unicestwieniem gniazda przez szefa;" +
                                        " odzyskanie straconych żyć; uzyskanie pięciu gwiazdek gdy gracz uzyskał mniej niż pięc; - 7928.\n" +
                                        "\n" +
                                        "Wersja gry 1.2\n" +
                                        "\n" +
                                        (state.simpleTerms ? "Naciśnięcie przycisku  'OK'  spowoduje uruchomienie aplikacji. "
                                                + "W celu cofnięcia uprzednio wyrażonej zgody na warunki zawarte w regulaminie,"
                                                + " należy odinstalować aplikację. "
                                                + "Treść regulaminu jest dostępna w głównym menu, pod pozycją 'info'." :
                                                "Naciśnięcie przycisku 'Akceptuję' oznacza zaakceptowanie regulaminu."
                                                        + "\n"
                                                        + "\n"
                                                        + "Przeczytaj regulamin naciskając 'Regulamin' (naciśnij lewo/prawo"
                                                        + " by zmienić wybór). Regulamin jest też dostępny na stronie internetowej"
                                                        + " http://game-site.example/regulamin.txt"), buttonLabels);
            }
            // Shows the downloaded terms; reached only once terms is non-null.
            case 2: {
                return Dialog.create(screen, type, terms, Dialog.BUTTON_OK);
            }
            case 6: {
                int rewardIndex = state.selectedReward;
                String message;
                // state.selectedReward indexes every reward array. Entries of the 'NAGRODA' kind
                // show the name and description separated by a blank line; any other kind goes
                // through GameApp.formatReward.
                if (GameApp.rewardTypes[rewardIndex] == "NAGRODA") {
                    message = GameApp.rewardNames[rewardIndex] + "\n\n"
                            + GameApp.rewardDescriptions[rewardIndex];
                } else {
                    message = GameApp.formatReward(
                            GameApp.rewardNames[rewardIndex],
                            GameApp.rewardDescriptions[rewardIndex]);
                }
                return Dialog.create(screen, 6, message, Dialog.BUTTON_CLOSE);
            }
            // Selection 0 starts the check in onDialogResult; selection 1 declines.
            case 7: {
                return Dialog
                        .create(
                                screen,
                                type,
                                "Sprawdź czy jest już dostępna nowa wersja.\n\n"
                                        + "Musisz się zgodzić na połączenie z Internetem i chwilkę poczekać",
                                new String[] { "Sprawdź teraz", "Innym razem" });
            }
            case 8: {
                return Dialog
                        .create(
                                screen,
                                8,
                                "Nie udało sie sprawdzić. Pamiętaj, że musisz mieć skonfigurowany Internet i "
                                        + "pozwolić na połaczenie!",
                                Dialog.BUTTON_OK);
            }
            // Offers the download page at updateUrl; selection 0 means yes.
            case 12: {
                return Dialog
                        .create(
                                screen,
                                12,
                                "A może połączyć się z stroną na której można pobrać za darmo nową wersję?",
                                Dialog.BUTTON_YES_NO);
            }
            // Gift prompt; selection 0 opens the phone-number text box.
            case 14: {
                return Dialog
                        .create(screen, 14, "Wyślij aplikację w prezencie!\n\n"
                                + "Podaj numer telefonu i sprezentuj naszą aplikację całkowicie za darmo!",
                                Dialog.BUTTON_YES_NO);
            }
        }
        return null;
    }

    /**
     * Builds the extra menu and preselects the item whose id equals the argument, which shadows
     * the selected field. 'Serwisy' is present only when state.hasServices(). Ids are not in
     * display order: without services they are [1, 2, 3, 5, 4], so buildMenu(4) preselects index
     * 4, and with services index 5. An id missing from the list falls back to index 0, as
     * buildMenu(0) does without services.
     */
    private Dialog buildMenu(int selected) {
        Vector labels = new Vector(9);
        Vector ids = new Vector(9);
        if (state.hasServices()) {
            labels.insertElementAt("Serwisy", 0);
            ids.insertElementAt(new Integer(0), 0);
        }
        labels.addElement("Prezent");
        ids.addElement(new Integer(1));
        labels.addElement("Super gry!");
        ids.addElement(new Integer(2));
        labels.addElement("Zamknij");
        ids.addElement(new Integer(3));
        labels.addElement("Nowa wersja");
        ids.addElement(new Integer(5));
        labels.addElement("Regulamin");
        ids.addElement(new Integer(4));
        // Kept in fields because onDialogResult maps the chosen index back to an id through
        // menuIds.
        menuLabels = new String[labels.size()];
        menuIds = new int[menuLabels.length];
        for (int i = 0; i < menuLabels.length; ++i) {
            menuLabels[i] = (String) labels.elementAt(i);
            menuIds[i] = ((Integer) ids.elementAt(i)).intValue();
        }
        int selector = -1;
        for (int i = 0; i < menuIds.length; ++i) {
            if (menuIds[i] == selected) {
                selector = i;
                break;
            }
        }
        // Five items are always added, so this fallback always yields index 0.
        if (selector == -1 && menuIds.length > 0) {
            selector = 0;
        }
        return Dialog.createMenu(screen, "Bardzo daleko, nawet nie za siedmioma lasami, ale co najmniej za czternastoma," +
                " za siedemdziesięcioma górami i trzystu dwudziestu pięcioma morzami jest sobie magiczna" +
                " kraina, gdzie występuje największe na świecie na kilometr zagęszczenie smoczyc oraz" +
                "... potworów je napastujących. Ta kraina to oczywiście Niemcy. W ramach zacieśniania" +
                " współpracy polsko-niemieckiej oferujesz swoją pomoc w przeciwdziałaniu molestowaniu" +
                " najmłodszych smocząt. Tak młodych, że jeszcze nie wyklutych. No właśnie, w tym miejscu" +
                " dotykamy sedna - czyli JAJ. Smoczyce oddają Ci w opiekę swoje gniazda pełne jajek, Ty" +
                " masz opracować strategię ich ochrony. Do dyspozycji jest całkiem sporo gadżetów, specjalne" +
                " moce magiczne, mana, złoto, etc., no i oczywiście są same smoki, które chętnie przylatują" +
                " bronić swej macierzy. No może nie do końca chętnie. Właściwie to przylatują tylko dlatego," +
                " że oferujesz im do żarcia świeżą koninę, którą oczywiście zdobywasz w każdym mięsnym" +
                " kupując wołowinę. Potwory przychodzą partiami i są różne, jak to w bajkach bywa." +
                " No to co? Do roboty! \n" +
                "\n" +
                "A teraz kilka słów na poważnie. Dragon Defence to wyjątkowa gra w swoim gatunku." +
                " Żadna inna rozgrywka nie przyniesie Ci tyle radości. Możliwości rozgrywki są wprost" +
                " nieograniczone. Na każdej planszy spotka Cię niespodzianka, każdą planszę możesz ukończyć" +
                " korzystając z różnej taktyki. Czy zdecydujesz się na kolekcjonowanie magicznych przedmiotów" +
                ", czy na rozwijanie magicznym mocy? Czy będziesz zbierać złoto, czy skupisz się na walce?" +
                " Decyzja należy do Ciebie, pełna wolność! Czekają Cię długie godziny rozrywki z groźnymi potworami" +
                " i Twoimi wiernymi smokami. Nie pozwól by magiczna kraina zatraciła swój charakter. Czekamy na Ciebie" +
                " z wielką nadzieją!\n" +
                "\n" +
                "Nawigacja: Aplikacja wykorzystuje ekran dotykowy. Suwaj palcem po ekranie by przewijać" +
                " długie teksty, odsłaniać niewidoczne obszary. Dotykaj przycisków by wykonywać akcje (tzw." +
                " pacnięcie).\n" +
                "\n" +
                "Aplikacja umożliwia bezpłatną grę!\n" +
                "\n" +
                "Dodatkowe i nieobowiązkowe opcje są płatne.\n" +
                "Koszt wysłania wiadomości na skrócony numer specjalny to: na numer 8064 - 0,00zł" +
                ", na numer 2800 - jak za zwykły SMS, na numer 7228 - 2,46zł, na numer 7428 - 4,92zł" +
                ", na numer 7928 - 11,07zł.\n" +
                "\n" +
                "Dodatkowe płatne opcje\n" +
                "Zamawienie gier dla znajomych oraz dla siebie - 8064. nabycie przedmiotu (1 sztuka) gdy brakuje złota;" +
                " - 7228. nabycie przedmiotu (5 sztuk) gdy brakuje złota; - 7428. odblokowanie jednej niedostępnej misji;" +
                " odblokowanie pola dla smoków; nabycie przedmiotu (10 sztuk) gdy brakuje złota; nabycie mocy gdy brakuje złota;" +
                " nabycie umiejętności gdy brakuje złota; dodanie jednej kieszeni; użycie przedmiotu/mocy gdy jej nie ma w kieszeni;" +
                " użycie przedmiotu gdy skończyły się jego zapasy; użycie mocy gdy brakuje many; użycie mocy gdy gracz jej nie posiada;" +
                " postawnienie smoka gdy gracz go nie posiada; użycie przedmiotu/mocy gdy czas odnowienia nie minął;" +
                " postawienie smoka gdy brakuje mięsa; dodatkowe jajo gdy wszystkie zostały skradzione;" +
                " odblokowanie przejścia do skarbca podczas bitwy (dla jednej planszy); cofnięcie jaja do gniazda;" +
                " dodanie żyć po utracie wszystkich; ratunek po przegranej planszy;" +
                " przyznanie bonusów za planszę, która była ukończona wcześniej;" +
                " uzyskanie pięciu gwiazdek za planszę gdy brakuje gwiazdek do następnego etapu; ulepszenie smoka gdy brakuje mięsa;" +
                " dodanie jednego jaja do gniazda; podjęcie złota z depozytu; dodanie 500 sztuk złota; dodanie 150 sztuk mięsa;" +
                " uzupełnienie many; odzyskanie skradzionych jaj; ratunek przed unicestwieniem gniazda przez szefa;" +
                " odzyskanie straconych żyć; uzyskanie pięciu gwiazdek gdy gracz uzyskał mniej niż pięc; - 7928.\n" +
                "\n" +
                "Wersja gry 1.2", menuLabels, selector != -1 ? selector : 0);
    }

    /**
     * Takes a flag for the step in progress and picks the follow-up per mode. In the reward modes,
     * true continues only if state.termsRead() and false only if state.isOnline(). In the update
     * modes, true shows the success message and false offers the download page. In the gift mode
     * the flag picks the success or failure text. Other modes clear the dialog.
     */
    public void onFocus(boolean gained) {
        boolean hadDialog = (currentDialog != null);
        switch (mode) {
            case 3:
            case 4: {
                // Either way the flow moves on through continueFlow, which resets mode, or shows
                // nothing and keeps the current mode.
                if (gained) {
                    currentDialog = state.termsRead() ? continueFlow() : GameScreen.emptyMenu;
                } else {
                    currentDialog = state.isOnline() ? continueFlow() : GameScreen.emptyMenu;
                }
                break;
            }
            case 5:
            case 6: {
                if (gained) {
                    // The success message needs permission flag 2; without it nothing is shown.
                    if (state.checkPermission(2)) {
                        currentDialog = Dialog
                                .create(
                                        screen,
                                        11,
                                        "Udało się, niedługo otrzymasz wiadomość (zakładkę WAP Push) "
                                                + "z linkiem do nowej wersji.\n"
                                                + "\n"
                                                + "UWAGA: pamiętaj by przy instalacji wybrać by zachowano dane! "
                                                + "Inaczej przepadnie Twoja zapisana gra...",
                                        Dialog.BUTTON_OK);
                    } else {
                        currentDialog = GameScreen.emptyMenu;
                    }
                } else {
                    // The download page offer uses updateUrl, which onData stored.
                    currentDialog = buildDialog(12);
                }
                break;
            }
            // Mode stays 7 until dialog 16 is closed, where onDialogResult resets it.
            case 7: {
                currentDialog = Dialog
                        .create(
                                screen,
                                16,
                                gained ? "Udało się! Link do aplikacji zostanie niebawem dostarczony"
                                        : "Nie udało się wysłać prezentu :(",
                                Dialog.BUTTON_OK);
                break;
            }
            default: {
                currentDialog = null;
                break;
            }
        }
        if (currentDialog == GameScreen.emptyMenu) {
            currentDialog = null;
        } else if (currentDialog != null || hadDialog) {
            screen.setMenuAndWait(currentDialog);
        }
    }

    /**
     * Receives a downloaded body for the current flow: the terms text in modes 1 and 2, or the
     * update-check response in modes 5 and 6. In the update modes, null means failure and an empty
     * body means no newer version. Any other body must parse as url#smsText#smsNumber, and a
     * malformed one is treated like a failure.
     */
    public final void onData(byte[] buffer) {
        boolean hadDialog = (currentDialog != null);
        switch (mode) {
            case 1:
            case 2: {
                // For terms, a null body and an empty body both count as failure; dialog 3 then
                // leads back to the terms dialog or the menu through onDialogResult.
                if (buffer == null || buffer.length == 0) {
                    currentDialog = Dialog
                            .create(
                                    screen,
                                    3,
                                    "Nie udało się pobrać regulaminu spod adresu http://game-site.example/regulamin.txt",
                                    Dialog.BUTTON_OK);
                } else {
                    // Cached, so openTerms shows the text directly next time.
                    terms = GameApp.decodeTerms(buffer);
                    currentDialog = buildDialog(2);
                }
                break;
            }
            case 5:
            case 6: {
                // Failure dialogs appear only when permission flag 0 is set; otherwise the flow
                // stops without a message and keeps its mode.
                if (buffer == null) {
                    currentDialog = state.checkPermission(0) ? buildDialog(8) : GameScreen.emptyMenu;
                } else if (buffer.length == 0) {
                    currentDialog = state.checkPermission(1) ? Dialog.create(
                            screen,
                            9,
                            "Masz najnowszą wersję",
                            Dialog.BUTTON_OK) : GameScreen.emptyMenu;
                } else {
                    // response format: url#smsText#smsNumber
                    String message = new String(buffer);
                    // The bytes are decoded with the platform default encoding. The first '#' ends
                    // the URL and the second ends the SMS text; the number takes the rest,
                    // including any further '#'. For 'u#t#n', updateUrl is 'u', smsText 't' and
                    // smsNumber 'n'.
                    int idx = message.indexOf('#');
                    if (idx < 0) {
                        currentDialog = state.checkPermission(0) ? buildDialog(8) : GameScreen.emptyMenu;
                    } else {
                        updateUrl = message.substring(0, idx);
                        message = message.substring(idx + 1);
                        idx = message.indexOf('#');
                        if (idx < 0) {
                            currentDialog = state.checkPermission(0) ? buildDialog(8) : GameScreen.emptyMenu;
                        } else {
                            smsText = message.substring(0, idx);
                            smsNumber = message.substring(idx + 1, message.length());

                            // Yes (selection 0) orders the new version by SMS with these values in
                            // onDialogResult; no offers the download page.
                            currentDialog = Dialog
                                    .create(
                                            screen,
                                            10,
                                            "Nowa wersja jest już dostępna! Naciśnij OK by wysłać darmowego"
                                                    + " SMSa i otrzymać nową wersję (SMS na numer "
                                                    + smsNumber
                                                    + " o treści "
                                                    + smsText
                                                    + " koszt 0,00zł).\n"
                                                    + "\n"
                                                    + "UWAGA: pamiętaj by przy instalacji wybrać by zachowano dane! "
                                                    + "Inaczej przepadnie Twoja zapisana gra...",
                                            Dialog.BUTTON_YES_NO);
                        }
                    }
                }
                break;
            }
            default:
                currentDialog = null;
        }
        if (currentDialog == GameScreen.emptyMenu) {
            currentDialog = null;
        } else if (currentDialog != null || hadDialog) {
            screen.setMenuAndWait(currentDialog);
        }
    }

    /**
     * Shows the terms, requesting them first if they are not cached, and returns emptyMenu to
     * leave the screen to the request. onData handles a terms body only in modes 1 and 2, and both
     * callers are in one of them.
     */
    private Dialog openTerms() {
        if (terms == null) {
            state
                    .sendRequest(
                            "Pobieram regulamin, momencik...",
                            "http://game-site.example/regulamin.txt", (byte[]) null,
                            "Nie udało się pobrać regulaminu spod adresu "
                                    + "http://game-site.example/regulamin.txt. Spróbować ponownie?.");
            return GameScreen.emptyMenu;
        }
        return buildDialog(2);
    }

    /**
     * Ends a reward step. From the startup offer (mode 3) it re-runs createStartDialog, which may
     * return another reward, the update prompt or nothing; from the menu's 'Serwisy' (mode 4) it
     * reopens the menu with that item preselected.
     */
    private Dialog continueFlow() {
        if (mode == 3) {
            mode = 0;
            return createStartDialog();
        } else {
            mode = 0;
            return buildMenu(0);
        }
    }

    /**
     * Ends an update-check step. From startup (mode 5) it re-runs createStartDialog; from the menu
     * (mode 6) it reopens the menu on 'Nowa wersja' (id 5).
     */
    private Dialog returnToMenu() {
        if (mode == 5) {
            mode = 0;
            return createStartDialog();
        } else {
            mode = 0;
            return buildMenu(5);
        }
    }

    /**
     * Marker used only for its identity: update() sends it with dispatch 17 and acceptRefresh
     * recognises it.
     */
    private static final Object playToken = new Object();

    /**
     * Handles the button or item chosen in currentDialog, switching on the type id it was created
     * with; the dialog argument is not read. Unlike the other handlers, the tail here hands any
     * non-marker result to the screen, so a null result always clears the dialog.
     */
    public void onDialogResult(Object dialog) {
        switch (currentDialog.type) {
            case 1: {
                // The selection is a button index, and buttonIds turns it into the shared id, so a
                // lone 'OK' at index 0 counts as accept.
                switch (buttonIds[currentDialog.getSelection()]) {
                    case 0:
                    case 3: {
                        // Akceptacja regulaminu
                        mode = 0;
                        // After acceptance, the startup chain continues only when state.canStart()
                        // allows it.
                        currentDialog = state.canStart() ? createStartDialog() : GameScreen.emptyMenu;
                        break;
                    }
                    case 1: {
                        // Mode stays 1, so whether the terms are shown or fail to load, case 2/3
                        // returns to this dialog.
                        currentDialog = openTerms();
                        break;
                    }
                    case 2: {
                        // Wyjscie z gry
                        mode = 0;
                        currentDialog = null;
                        // Dispatch 10 is the same one update() sends for the quit code 4.
                        state.dispatch(10, null);
                        break;
                    }
                }
                break;
            }
            case 2:
            case 3: {
                // Mode 1 means the terms were opened from the startup dialog, which still needs an
                // answer; otherwise they came from the menu, which reopens on 'Regulamin' (id 4).
                if (mode == 1) {
                    currentDialog = buildDialog(1);
                } else {
                    mode = 0;
                    currentDialog = buildMenu(4);
                }
                break;
            }
            case 4: {
                // The chosen index is mapped back to an id through menuIds, so item order does not
                // matter. Id 3 ('Zamknij') falls to the default branch and just closes the menu.
                switch (menuIds[currentDialog.getSelection()]) {
                    case 0: {
                        // Serwisy
                        mode = 4;
                        currentDialog = buildDialog(6);
                        break;
                    }
                    case 1: {
                        // Prezent
                        mode = 7;
                        currentDialog = buildDialog(14);
                        break;
                    }
                    case 2: {
                        // Super gry
                        currentDialog = GameScreen.emptyMenu;
                        // The menu is already cleared here, so the marker below avoids a second
                        // screen call.
                        screen.setMenuAndWait(null);
                        openCatalogue();
                        break;
                    }
                    // Mode 2 makes onData treat the downloaded body as terms.
                    case 4: {
                        // Pokaz regulamin gry
                        mode = 2;
                        currentDialog = openTerms();
                        break;
                    }
                    // Mode 6 routes the results back to the menu through returnToMenu instead of
                    // createStartDialog.
                    case 5: {
                        // Pobierz nowa wersje gry
                        mode = 6;
                        currentDialog = buildDialog(7);
                        break;
                    }
                    default: {
                        currentDialog = null;
                        break;
                    }
                }
                break;
            }
            case 5: {
                // Index 1 is 'Tak'. update() then dispatches for menuCodes[pendingAction], which
                // activateSelected left on the quit item.
                if (currentDialog.getSelection() == 1) {
                    phase = 6;
                }
                currentDialog = null;
                break;
            }
            case 6: {
                // Selection 0 accepts the reward: an SMS body is built from the reward type and
                // state.saveKey, with state.selectedReward indexing the reward arrays. Declining
                // continues the flow only when state.isOnline().
                if (currentDialog.getSelection() == 0) {
                    int rewardIndex = state.selectedReward;
                    state
                            .sendSms(
                                    "Zapisuję...",
                                    (GameApp.rewardCosts[rewardIndex] - GameApp.baseTime)
                                            / GameApp.timeUnit + "",
                                    "START " + GameApp.rewardTypes[rewardIndex] + state.saveKey,
                                    "Nie udało się zapisać, spróbować jeszcze raz?");
                    currentDialog = GameScreen.emptyMenu;
                } else {
                    currentDialog = state.isOnline() ? continueFlow() : GameScreen.emptyMenu;
                }
                break;
            }
            case 7: {
                // Selection 0 starts the version request, whose body onData parses while mode is 5
                // or 6. Declining goes back only when permission flag 3 is set.
                if (currentDialog.getSelection() == 0) {
                    state
                            .sendRequest(
                                    "Sprawdzam czy jest nowsza wersja...",
                                    "http://catalog-host.example/catalogue/IsUpdate.aspx?id=APP_ID", (byte[]) null,
                                    "Podczas sprawdzania wystąpił bład. Pamiętaj, że musisz"
                                            + " mieć skonfigurowany Internet i pozwolić na połaczenie! Spróbować "
                                            + "ponownie?");
                    currentDialog = GameScreen.emptyMenu;
                } else {
                    currentDialog = state.checkPermission(3) ? returnToMenu() : GameScreen.emptyMenu;
                }
                break;
            }
            case 8:
            case 9:
            case 11:
            case 13: {
                // The notices for a failed check, no new version, success and a failed page open
                // all lead back to where the update flow began.
                currentDialog = returnToMenu();
                break;
            }
            case 10: {
                // Orders the new version with smsNumber and smsText from the update response;
                // declining offers the download page instead.
                if (currentDialog.getSelection() == 0) {
                    state
                            .sendSms(
                                    "Zamawiam nową wersję",
                                    smsNumber,
                                    "J2MEORDER#" + smsText
                                            + "#SMOKI"
                                            + state.sessionId,
                                    "Nie udało się zamówić nowej wersji, spróbować jeszcze raz?");
                    currentDialog = GameScreen.emptyMenu;
                } else {
                    currentDialog = buildDialog(12);
                }
                break;
            }
            case 12: {
                if (currentDialog.getSelection() == 0) {
                    // openWap reports whether the page opened. On failure, the manual-SMS
                    // instructions appear only when permission flag 0 is set.
                    if (state.openWap(updateUrl)) {
                        currentDialog = null;
                    } else {
                        currentDialog = state.checkPermission(0) ? Dialog
                                .create(
                                        screen,
                                        13,
                                        "Nie udało się połączyć ze stroną WAP. Aby pobrać najnowszą wersję ręcznie wyślij SMS o treści "
                                                + smsText
                                                + " na numer "
                                                + smsNumber
                                                + " koszt 0,00zł",
                                        Dialog.BUTTON_OK) : GameScreen.emptyMenu;
                    }
                } else {
                    currentDialog = state.checkPermission(2) ? returnToMenu() : GameScreen.emptyMenu;
                }
                break;
            }
            case 14:
            case 15: {
                // Dialog 15 (invalid number) has only OK, so it always reopens the text box;
                // dialog 14 does so only for yes.
                if (currentDialog.type == 15
                        || currentDialog.getSelection() == 0) {
                    // The dialog is cleared before the text box takes the display.
                    screen.setMenuAndWait(null);
                    state.askPhoneNumber();
                    // Prefills the box with the last entry; onCommand reads it back when a command
                    // arrives.
                    screen.textBox.setString(phoneNumber);
                    currentDialog = GameScreen.emptyMenu;
                } else {
                    mode = 0;
                    currentDialog = null;
                }
                break;
            }
            case 16: {
                mode = 0;
                currentDialog = null;
                break;
            }
            default: {
                currentDialog = null;
                break;
            }
        }
        if (currentDialog == GameScreen.emptyMenu) {
            currentDialog = null;
        } else {
            screen.setMenuAndWait(currentDialog);
        }
    }

    /**
     * Moves or activates the selection with keys. It acts only in phase 2, with no dialog shown or
     * queued, and key code -5 with action 0 activates a highlighted item. Always returns false.
     */
    public boolean onKey(int action, int keyCode) {
        if (phase == 2 && currentDialog == null && pendingDialog == null) {
            // Codes -2 and -1 step forward and back on any action except 1. With nothing
            // highlighted, -2 lands on the first item and -1 on the last.
            if ((keyCode == -2 || keyCode == -1) && action != 1) {
                if (selected == -1) {
                    selected = keyCode == -2 ? 0 : menuCodes.length - 1;
                } else {
                    // Adding the length keeps the dividend non-negative, since Java's % keeps the
                    // dividend's sign. With 5 items, 4 plus a -2 step gives (5+4+1)%5 = 0, and 0
                    // plus a -1 step gives (5+0-1)%5 = 4. update() applies the change.
                    nextSelected = (menuCodes.length + selected + (keyCode == -2 ? 1 : -1))
                                   % menuCodes.length;
                }
            } else if (keyCode == -5 && action == 0 && selected != -1) {
                activateSelected();
            }
        }
        return false;
    }

    /**
     * Pointer handling in phases 2 and 3, with no dialog shown or queued. An item activates only
     * when action 0 selects it, no action 1 leaves it and action 2 ends on it. Always returns
     * false.
     */
    public final boolean onPointer(int action, int x, int y) {
        if ((phase == 2 || phase == 3) && currentDialog == null && pendingDialog == null) {
            switch (action) {
                case 0: {
                    // findItemAt may return any int; values outside menuCodes mean no item.
                    int item = findItemAt(x, y);
                    if (item < 0 || item >= menuCodes.length) {
                        selected = -1;
                    } else {
                        selected = item;
                    }
                    break;
                }
                case 1: {
                    // Leaving the item cancels the activation, because action 2 then finds
                    // selected at -1.
                    if (selected != -1 && !hitTest(x, y, selected)) {
                        selected = -1;
                    }
                    break;
                }
                case 2: {
                    if (selected != -1 && hitTest(x, y, selected)) {
                        activateSelected();
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Returns the index into menuCodes of the item at (x, y); values out of that range mean no
     * item.
     */
    protected abstract int findItemAt(int x, int y);

    /**
     * Tells whether (x, y) lies on the item at the given index.
     */
    protected abstract boolean hitTest(int x, int y, int selected);

    /**
     * Advances the phase machine once per call and always returns false. Waiting phases compare
     * localTime with startTime. Phases 0 and 4 fall through on purpose, so their wait is checked
     * in the same call. Only the last nextPhase set in a call is applied.
     */
    public boolean update() {
        int nextPhase = -1;
        switch (phase) {
            case 0: {
                // startTime equals localTime here, so case 1 passes at once and the first call
                // moves straight to phase 2.
                startTime = localTime;
                nextPhase = 1;
            }
            case 1: {
                if (localTime >= startTime) {
                    nextPhase = 2;
                }
                break;
            }
            case 2: {
                if (active) {
                    // The queued dialog waits until the widget is active, then is shown with
                    // setMenu.
                    if (pendingDialog != null) {
                        currentDialog = pendingDialog;
                        pendingDialog = null;
                        screen.setMenu(currentDialog);
                    }
                }
                // With no key-driven change pending, the menu idles here.
                if (nextSelected == -1) {
                    break;
                }
                // Falling into case 3 with startTime equal to localTime applies the change in this
                // same call.
                startTime = localTime;
                nextPhase = 3;
                // falls through to apply the selection change
            }
            case 3: {
                if (localTime >= startTime) {
                    selected = nextSelected;
                    nextSelected = -1;
                    nextPhase = 2;
                }
                break;
            }
            case 4: {
                startTime = localTime;
                nextPhase = 5;
            }
            case 5: {
                if (localTime >= startTime) {
                    nextPhase = 6;
                }
                break;
            }
            // pendingAction here always points at code 0 or 4, because only those two paths set
            // phase 6. Code 0 dispatches play with playToken and code 4 dispatches 10.
            case 6: {
                switch (menuCodes[pendingAction]) {
                    case 0: {
                        state.dispatch(17, playToken);
                        break;
                    }
                    case 4: {
                        state.dispatch(10, null);
                        break;
                    }
                }
                // No case handles phase 7, so afterwards update() keeps the phase and the input
                // handlers ignore events.
                nextPhase = 7;
                break;
            }
        }
        // -1 means the phase stays as it is.
        if (nextPhase != -1) {
            phase = nextPhase;
        }
        return false;
    }
}
