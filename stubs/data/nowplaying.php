<html><body>
<b>Aktuell:</b> Nachrichten<br>
<b>Als Nächstes:</b> Tatort<br>
<b>Start:</b> 20:15<br>
</body></html>
