<html><body><div id="player"></div>
<script>var src = "https://streamtp.site/hls.php?ch=match1";</script>
</body></html>
