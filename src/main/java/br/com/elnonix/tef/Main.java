package br.com.elnonix.tef;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.Properties;

import org.json.JSONObject;

public class Main {

  /**
   * Only runtime exceptions are caught, and only their message is printed. Checked exceptions end
   * the program with a stack trace.
   */
  public static void main(String[] args) throws UnknownHostException, InterruptedException, IOException,
          ClassNotFoundException, InstantiationException, IllegalAccessException {

    try {
      new Main().run();
    } catch (RuntimeException ex) {
      System.out.println(ex.getMessage());
    }
  }

  // Define um valor "padrão" para uma propriedade se ela estiver ausente
  // no arquivo de inicialização
  private static void def(Properties props, String key, String value) {
    props.setProperty(key, props.getProperty(key, value));
  }

  // Converte uma linha digitada no console ("valor -chave valor ...") em JSON;
  // o primeiro valor sem chave vai para "command"
  private static String makeMessage(String message) {
    JSONObject json = new JSONObject();
    String key = "command";
    // For example, "pay -value 10.5 -parcelas 3" gives
    // {"command":"pay","value":"10.5","parcelas":"3"}. All values are strings. Two values in a
    // row, or a repeated flag, overwrite the same key.
    for (String part : message.split(" ")) {
      if (part.startsWith("-")) {
        key = part.substring(1);
      } else {
        json.put(key, part);
      }
    }
    return json.toString();
  }

  private void run() throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
    // Printar texto com informações de implementação
    Package pkg = this.getClass().getPackage();
    // These fields come from the jar manifest and print as "null" when it has none.
    System.out.println(pkg.getImplementationTitle() + "\n" + pkg.getImplementationVendor() + "\n"
            + "Version: " + pkg.getImplementationVersion() + "\n");
    // Lê as definições de configuração do formato texto 'tef.ini'
    String filename = "tef.ini";
    Properties props = new Properties();
    boolean exit = false;
    // A missing or unreadable file only sets exit, so the template can still be written below.
    try (FileReader reader = new FileReader(filename)) {
      props.load(reader);
    } catch (IOException ex) {
      exit = true;
    }
    def(props, "driver", "br.com.elnonix.tef.TefServerSitef");
    def(props, "port", "8887");
    def(props, "store-id", "00000000");
    def(props, "terminal-id", "JAVA0001");
    def(props, "server-ip", "127.0.0.1");
    def(props, "cnpj-estabelecimento", "00000000/0000-00");
    // Rewrites the file on every start, adding any missing default keys. Comments in the file are
    // not kept.
    try (FileWriter writer = new FileWriter(filename)) {
      props.store(writer, null);
    }

    // Se o arquivo não existe, ele será criado com algumas definições padrão sugeridas, portanto
    // fecha o programa
    if (exit) {
      System.out.println("Arquivo " + filename + " não econtrado! Um arquivo foi criado com template.\nFavor editar este arquivo, informar os parâmetros a serem utilizados e executar novamente!");
      System.exit(0);
    }

    // Iniciando servidor websockets
    WSServer server = new WSServer(props);

    // Repassa as configurações de parâmetros ao servidor
    server.setProperties(props);

    // Iniciamos o servidor websockets
    server.start();
    Debug.log("main", "Servidor de comunicação com TEF iniciado:\n" + props.toString());

    // Aguardar comandos do usuário digitados via teclado:
    BufferedReader sysin = new BufferedReader(new InputStreamReader(System.in));
    // At the end of the input (no console) the loop ends and the server goes on
    String in;
    while ((in = sysin.readLine()) != null) {
      server.broadcast(in);

      // Enviar a mensagem para ser processada pelo servidor WS
      server.execute(new TerminalConsole(), makeMessage(in));
    }
  }
}
