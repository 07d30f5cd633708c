import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The constructor starts the thread, which binds the fixed TFTP port. Only one instance can hold
 * that port at a time.
 */
public class TftpServerThread extends Thread {
	
	// De naam indentificeert de thread.
	private final String name;
	
	// Mutex-slot van de monitor.
	private final Lock lock = new ReentrantLock();
	
	// Conditievarialbe waarop de hoofdthread moet wachten.
	private final Condition ready = lock.newCondition();
	
	// Set once the port is bound, so that a signal given before waitUntilReady is not lost.
	private boolean isReady = false;
	
	// Creeërt en start een thread met als naam naam.
	public TftpServerThread(String name) {
		this.name = name;	// Bewaar de naam van de thread.
		start();			// Start de thread.
	}
	
	// Laat de hoofdthread wachten op de initialisatie van de thread.
	public void waitUntilReady() throws InterruptedException {
		lock.lock();
		try {	
			// A thread that cannot bind the port ends without a signal, hence the timed wait.
			while (!isReady && isAlive()) {
				ready.await(100, TimeUnit.MILLISECONDS); // Wordt ontgrendeld door signalAll()
			}
		} finally {
			lock.unlock();
		}
	}
	
	@Override
	public void run() {
		try {
			// Bind socket to the TFTP port.
            DatagramSocket sock = new DatagramSocket(TFTPpacket.tftpPort);
            // The timeout lets the loop recheck the interrupt flag at least every 10 seconds.
            sock.setSoTimeout(TFTPServer.socketTimeoutInMs); // Set timeout to 10 seconds.
            
            // Signaleer hoofdthread dat we klaar zijn.
            System.out.println(name + " ready. Port: " + sock.getLocalPort());
    		lock.lock();
    		try {
    			isReady = true;
    			ready.signalAll();
		    } finally {
			    lock.unlock();
		    }
            
            // Deze server handelt requests af in een oneindige lus totdat hij wordt 
		    // onderbroken.
            while (!this.isInterrupted()) {
            	// After an IOException, packet stays null, so the instanceof test fails and the
            	// iteration does nothing.
            	TFTPpacket packet = null;
                try {
                	// Wacht tot het volgende pakket binnen komt of de timeout van 10 sec 
                	// wordt overschreden.
                    packet = TFTPpacket.receive(sock);
                } catch (SocketTimeoutException e) {
                	// Als er geen pakket is ontvangen d.w.z. na slechts timeout -
                	// herhaal de lus opnieuw zodat ook een onderbreking kan worden 
                	// gedetecteerd.
                    continue;
                } catch (IOException e) {
                	// Verwerk andere IO-uitzonderingen.
                    System.out.println(name + ": IOException");
                }
                
                // Only read requests are handled. Any other packet type is dropped without a
                // reply.
                if (packet instanceof TFTPread) {
                	System.out.println(name + ": " + packet.getAddress().getHostAddress()
                			+ " requested file " + ((TFTPread) packet).fileName());
                	// Each request gets a new TFTPTransfer, and no reference to it is kept here.
                	new TFTPTransfer((TFTPread) packet);
                }
            }
            sock.close();
		} catch (TftpException e1) {
			System.out.println(name + " terminated: " + e1.toString());
		} catch (SocketException e1) {
			// Raised when the port cannot be bound, for example when it is already in use. The
			// thread then ends.
			System.out.println("SocketException: " + e1.toString());
		}
	}
}
